/*
 * Declares a parameterless call that returns the list of card profiles.
 */
package card.request

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.virtualcard.CardProfile

interface CardProfileListRequest {
    suspend fun execute(): ApiResponse<List<CardProfile>>
}
