package maps

import app.util.AppHelpers
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.map.MapResponse
import ru.cyvezo.transport.api.models.map.MapResponseData
import retrofit2.Response
import signing.getSignature

class MapRequestImpl(private val apiService: ApiService) : MapRequest {

    /**
     * Without a user id an unregistered session takes the language route; otherwise the request is
     * signed over the region and the map id.
     */
    override suspend fun execute(regionId: Int, mapId: Int): ApiResponse<MapResponseData> {
        val response = if (!SessionStore.SessionManager.hasUserId() && SessionStore.SessionManager.isUnregistered(false)) {
            apiService.getMapForLanguage(regionId, mapId, AppHelpers.appLanguage())
        } else {
            apiService.getMap(regionId, mapId, CryptoUtils.cachedValue!!, getSignature("$regionId$mapId"))
        }
        return result(response)
    }

    private fun result(response: Response<MapResponse>): ApiResponse<MapResponseData> {
        if (!response.isSuccessful) {
            return ApiResponse.result(response.code())
        }
        val body = response.body()!!
        if (body.status != 0) {
            return ApiResponse.result(body.status)
        }
        // A missing map is reported as status -1
        return try {
            ApiResponse.result(body.status, MapResponseData(body.map!!))
        } catch (e: Exception) {
            ApiResponse.result(-1)
        }
    }
}
