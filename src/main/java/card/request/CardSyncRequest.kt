/*
 * Contract for syncing a card from both its front and back images, with optional expiry month and
 * year.
 */
package card.request

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardSyncResponseData

interface CardSyncRequest {
    suspend fun sync(
        frontImage: ByteArray,
        backImage: ByteArray,
        expireMonth: Int? = null,
        expireYear: Int? = null,
    ): ApiResponse<CardSyncResponseData>
}
