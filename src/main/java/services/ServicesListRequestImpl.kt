/*
 * Fetches the service list through one of two endpoints, chosen by session state, and maps the
 * HTTP result into an ApiResponse. Sessions with no user id that also count as unregistered use
 * the public listing, sent with the region and the app language. All other sessions use the
 * per-user listing, sent with a signature over the region and a cached crypto value. Both paths
 * map results the same way: body status 0 yields data, other statuses pass through, and HTTP
 * failure yields the HTTP code.
 */
package services

import app.prefs.CryptoUtils
import signing.getSignature
import app.util.AppHelpers
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.service.ServicesListResponseData
import app.prefs.SessionManager

class ServicesListRequestImpl(private val apiService: ApiService) : ServicesListRequest {
    override suspend fun execute(): ApiResponse<ServicesListResponseData> {
        // Both conditions must hold; any session with a user id takes the signed path.
        if (!SessionManager.hasUserId() && SessionManager.isUnregistered(false)) {
            val hashCode = AppHelpers.appLanguage()
            return unauthorizedExecute(hashCode)
        }
        val hashCode = getSignature("${SessionManager.region}")
        val response = apiService.listUserServices(
            SessionManager.region, CryptoUtils.cachedValue!!, hashCode)
        if (response.isSuccessful) {
            val body = response.body()!!
            return if (body.status == 0) {
                try {
                    val data = ServicesListResponseData(body.list!!)
                    ApiResponse.result(body.status, data)
                } catch (ex: Exception) {
                    ApiResponse.result(-1)
                }
            }
            else
                ApiResponse.result(body.status)
        }
        return ApiResponse.result(response.raw().code)
    }


    /**
     * Sends the region together with the value it is given; the only caller passes the app
     * language.
     */
    private suspend fun unauthorizedExecute(hashCode: String): ApiResponse<ServicesListResponseData> {
        val region = SessionManager.region
        val response = apiService.listServices(region, hashCode)
        if (response.isSuccessful) {
            val body = response.body()!!
            return if (body.status == 0) {
                try {
                    val data = ServicesListResponseData(body.list!!)
                    ApiResponse.result(body.status, data)
                } catch (ex: Exception) {
                    ApiResponse.result(-1)
                }
            }
            else
                ApiResponse.result(body.status)
        }
        return ApiResponse.result(response.raw().code)
    }
}
