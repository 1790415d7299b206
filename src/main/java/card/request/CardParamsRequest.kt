/*
 * Declares the call that submits a birth date, gender, registration country and optional email for
 * a card. The card is identified either by number, key, id, ROM key and PIN, or by ICCID and PIN,
 * and the call returns CardPurchaseResponseData.
 */
package card.request

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardPurchaseResponseData

interface CardParamsRequest {
    suspend fun execute(
        cardId: Int,
        cardNumber: ByteArray?,
        cardKey: ByteArray?,
        cardRomKey: Int?,
        cardPin: Int?,
        cardBirthdayDay: Int,
        cardBirthdayMonth: Int,
        cardBirthdayYear: Int,
        cardGender: Int,
        cardRegCountry: Int,
        cardEmail: String?
    ): ApiResponse<CardPurchaseResponseData>
    
    suspend fun executeByKey(
        iccid: String,
        cardPin: Int?,
        cardBirthdayDay: Int,
        cardBirthdayMonth: Int,
        cardBirthdayYear: Int,
        cardGender: Int,
        cardRegCountry: Int,
        cardEmail: String?
    ): ApiResponse<CardPurchaseResponseData>
}
