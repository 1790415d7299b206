/*
 * Contract for asking the server for a card's state, either from card images or from a card
 * number.
 */
package card.request

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardStateResponseData

interface CardStateRequest {
    suspend fun requestStateByImage(
        frontImage: ByteArray?,
        backImage: ByteArray,
        type: Int,
        expireMonth: Int? = null,
        expireYear: Int? = null,
    ): ApiResponse<CardStateResponseData>

    suspend fun requestStateByPan(pan: String, expireYear: Int?): ApiResponse<CardStateResponseData>
}
