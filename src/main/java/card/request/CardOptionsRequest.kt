/*
 * Declares two ways to fetch card options: from the card number, key, id, ROM key and PIN, or from
 * an ICCID and PIN.
 */
package card.request

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardOptionsResponseData

interface CardOptionsRequest {
    suspend fun execute(
        cardNumber: ByteArray?,
        cardKey: ByteArray?,
        cardId: Int,
        cardRomKey: Int?,
        cardPin: Int?
    ): ApiResponse<CardOptionsResponseData>
    
    suspend fun executeByKey(
        iccid: String?,
        cardPin: Int?
    ): ApiResponse<CardOptionsResponseData>
}
