/*
 * Loads the maps of a region and turns the HTTP and server outcome into one ApiResponse. execute
 * takes the region as an argument instead of reading it from the session, picks the language or
 * signed route, and passes the response to result. That method returns data only for a successful
 * call whose body has status 0 and a list.
 */
package maps

import app.util.AppHelpers
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.map.MapsListResponse
import ru.cyvezo.transport.api.models.map.MapsListResponseData
import retrofit2.Response
import signing.getSignature

class MapsListRequestImpl(private val apiService: ApiService) : MapsListRequest {

    /**
     * Without a user id an unregistered session takes the language route; otherwise the request is
     * signed over the region.
     */
    override suspend fun execute(regionId: Int): ApiResponse<MapsListResponseData> {
        // A session with a user id always goes to the signed route, whatever isUnregistered says.
        val response = if (!SessionStore.SessionManager.hasUserId() && SessionStore.SessionManager.isUnregistered(false)) {
            apiService.listMaps(regionId, AppHelpers.appLanguage())
        } else {
            // Only the region id is signed, e.g. region 7 signs "7".
            apiService.listMapsForUser(regionId, CryptoUtils.cachedValue!!, getSignature("$regionId"))
        }
        return result(response)
    }

    private fun result(response: Response<MapsListResponse>): ApiResponse<MapsListResponseData> {
        // HTTP codes and server statuses share one status field, so an HTTP 500 and a server
        // status 500 look the same to the caller.
        if (!response.isSuccessful) {
            return ApiResponse.result(response.code())
        }
        val body = response.body()!!
        if (body.status != 0) {
            return ApiResponse.result(body.status)
        }
        // A missing list is reported as status -1
        return try {
            ApiResponse.result(body.status, MapsListResponseData(body.list!!))
        } catch (e: Exception) {
            ApiResponse.result(-1)
        }
    }
}
