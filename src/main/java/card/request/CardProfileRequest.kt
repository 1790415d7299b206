/*
 * Declares a call that fetches one card profile by its id.
 */
package card.request

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.virtualcard.CardProfile

interface CardProfileRequest {
    suspend fun execute(profileId: Int): ApiResponse<CardProfile>
}
