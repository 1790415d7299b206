/*
 * Fetches the region's banner list and folds two layers of outcome into one ApiResponse status.
 * execute chooses the route from the session, then result checks the HTTP outcome first and the
 * server's body status second. Only a successful call with status 0 and a present list yields
 * data. In every other case only a status comes back, so callers read HTTP and server failures
 * from one field.
 */
package banners

import app.prefs.CryptoUtils
import app.prefs.SessionStore
import retrofit2.Response
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.banner.BannersListResponse
import ru.cyvezo.transport.api.models.banner.BannersListResponseData
import signing.getSignature

class BannersListRequestImpl(private val apiService: ApiService) : BannersListRequest {

    /**
     * Without a user id an unregistered session takes the route keyed by city; otherwise the
     * request is signed over the region.
     */
    override suspend fun execute(): ApiResponse<BannersListResponseData> {
        // Both conditions must hold for the city route, so a session that has a user id takes the
        // signed route even when it is unregistered.
        val response = if (!SessionStore.SessionManager.hasUserId() && SessionStore.SessionManager.isUnregistered(false)) {
            apiService.listBannersForMap(SessionStore.region, SessionStore.SessionManager.getCity())
        } else {
            // The signature text is the region alone in its string form; the !! throws a
            // NullPointerException if CryptoUtils.cachedValue is still null here.
            apiService.listBanners(SessionStore.region, CryptoUtils.cachedValue!!, getSignature("${SessionStore.region}"))
        }
        return result(response)
    }

    private fun result(response: Response<BannersListResponse>): ApiResponse<BannersListResponseData> {
        // An HTTP failure returns its code, e.g. 404, so a caller cannot tell that 404 from a
        // server status of the same value.
        if (!response.isSuccessful) {
            return ApiResponse.result(response.code())
        }
        val body = response.body()!!
        if (body.status != 0) {
            return ApiResponse.result(body.status)
        }
        // A missing list is reported as status -1
        return try {
            ApiResponse.result(body.status, BannersListResponseData(body.list!!))
        } catch (e: Exception) {
            ApiResponse.result(-1)
        }
    }
}
