/*
 * Declares one suspending call that fetches a card key from raw card data and an optional sector.
 */
package card.request

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardKeysResponseData

interface CardKeysRequest {
    suspend fun fetchKeys(cardId: Int, data: ByteArray, sector: Int?): ApiResponse<CardKeysResponseData>
}
