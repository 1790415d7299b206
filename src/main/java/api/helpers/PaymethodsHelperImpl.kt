/*
 * Wraps the pay method list and remove requests so that each runs only after
 * sessionHelper.ensureSession(true) reports status 0. A non-zero session status is returned at
 * once through ApiResponse.result. After the request, a status of 6 while SessionManager holds a
 * user id triggers sessionHelper.login. The same method is then called again with the same
 * arguments, and a failed login's status is returned instead.
 */
package api.helpers

import app.paymethods.PaymethodRemoveRequest
import app.paymethods.PaymethodsListRequest
import app.prefs.SessionManager
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData
import ru.cyvezo.transport.api.models.paymethod.PaymethodsListResponseData

class PaymethodsHelperImpl(
    private val sessionHelper: SessionHelper,
    private val paymethodsListRequest: PaymethodsListRequest,
    private val paymethodRemoveRequest: PaymethodRemoveRequest
) : PaymethodsHelper {

    override suspend fun removePaymethod(userId: Int, paymethodId: String?): ApiResponse<StatusResponseData> {

        val session = sessionHelper.ensureSession(true)
        if (session.status != 0) {
            return ApiResponse.result(session.status)
        }

        // A null paymethodId is sent as an empty string, but the retry below passes the original
        // nullable value back in.
        val response = paymethodRemoveRequest.execute(userId, paymethodId ?: "")
        // Status 6: the session is no longer valid, log in again and retry
        if (SessionManager.hasUserId() && response.status == 6) {
            val loginResult = sessionHelper.login()
            if (loginResult.status != 0) {
                return ApiResponse.result(loginResult.status)
            }

            return removePaymethod(userId, paymethodId)
        }
        return response
    }

    override suspend fun getPaymethodsList(): ApiResponse<PaymethodsListResponseData> {

        val session = sessionHelper.ensureSession(true)
        if (session.status != 0) {
            return ApiResponse.result(session.status)
        }

        val response = paymethodsListRequest.execute()
        // Status 6: the session is no longer valid, log in again and retry
        if (SessionManager.hasUserId() && response.status == 6) {
            val loginResult = sessionHelper.login()
            if (loginResult.status != 0) {
                return ApiResponse.result(loginResult.status)
            }
            // The recursive call runs ensureSession again, so the session is checked once more
            // before the second list request.
            return getPaymethodsList()
        }
        return response
    }


}
