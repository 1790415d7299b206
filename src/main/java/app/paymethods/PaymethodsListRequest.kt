/*
 * Contract for fetching the session's payment methods as a parsed result.
 */
package app.paymethods

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.paymethod.PaymethodsListResponseData

interface PaymethodsListRequest {
    suspend fun execute() : ApiResponse<PaymethodsListResponseData>
}
