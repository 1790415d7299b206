/*
 * Contract for removing a card from a payment method and returning a status result.
 */
package app.paymethods

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData

interface PaymethodRemoveRequest {
    suspend fun execute(paymethodId:Int, cardId:String) : ApiResponse<StatusResponseData>
}
