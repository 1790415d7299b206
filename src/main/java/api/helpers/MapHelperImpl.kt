/*
 * Fetches map data for a region, either the list of maps or a single map, with a session check
 * before each request. Each call first runs SessionHelper.ensureSession(false) and stops on any
 * non-zero status. It then sends its request. If the response has status 6 while SessionStore
 * holds a user id, it logs in and sends the same request once more. The class keeps no state of
 * its own; session state lives in SessionHelper and SessionStore.
 */
package api.helpers

import maps.MapRequest
import maps.MapsListRequest
import app.prefs.SessionStore
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.map.MapResponseData
import ru.cyvezo.transport.api.models.map.MapsListResponseData

class MapHelperImpl(
    private val sessionHelper: SessionHelper,
    private val mapsListRequest: MapsListRequest,
    private val mapRequest: MapRequest,

    ) : MapHelper {

    override suspend fun getMapsList(regionId: Int): ApiResponse<MapsListResponseData> {
        val sessionResponse = sessionHelper
            .ensureSession(false)

        // Zero counts as success here. Any other session status is passed back through
        // ApiResponse.result, and the map request is never sent.
        if (sessionResponse.status != 0) {
            return ApiResponse.result(sessionResponse.status)
        }

        val response = mapsListRequest.execute(regionId)

        // Status 6 for a logged-in user: log in again and retry
        if (SessionStore.SessionManager.hasUserId() &&  response.status == 6) {
            val loginResponse = sessionHelper.login()

            if (loginResponse.status != 0) {
                return ApiResponse.result(loginResponse.status)
            }
            // Repeats the request once after the fresh login.
            return mapsListRequest.execute(regionId)
        }
        // A status 6 with no stored user id also ends up here and goes back to the caller without
        // a login attempt.
        return response
    }

    override suspend fun getMap(
        regionId: Int,
        mapId: Int
    ): ApiResponse<MapResponseData> {
        val sessionResponse = sessionHelper
            .ensureSession(false)

        if (sessionResponse.status != 0) {
            return ApiResponse.result(sessionResponse.status)
        }

        val response = mapRequest.execute(regionId, mapId)

        if (SessionStore.SessionManager.hasUserId() && response.status == 6) {
            val loginResponse = sessionHelper.login()

            if (loginResponse.status != 0) {
                return ApiResponse.result(loginResponse.status)
            }
            return mapRequest.execute(regionId, mapId)
        }
        return response
    }

}
