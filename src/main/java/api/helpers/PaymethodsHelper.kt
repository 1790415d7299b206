/*
 * Declares suspending calls that fetch the pay method list and remove one pay method by user id,
 * each returning an ApiResponse.
 */
package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData
import ru.cyvezo.transport.api.models.paymethod.PaymethodsListResponseData

interface PaymethodsHelper {
    suspend fun removePaymethod(userId: Int, paymethodId: String?): ApiResponse<StatusResponseData>
    suspend fun getPaymethodsList(): ApiResponse<PaymethodsListResponseData>
}
