/*
 * Contract for updating a card's status on the server by card number and optional card id.
 */
package card.request

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardStatusResponseData

interface CardStatusRequest {
    suspend fun execute(pan: String, cardId: String?): ApiResponse<CardStatusResponseData>
}
