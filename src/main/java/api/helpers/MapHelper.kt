package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.map.MapResponseData
import ru.cyvezo.transport.api.models.map.MapsListResponseData

/**
 * Map endpoints; each call answers with an ApiResponse whose status 0 means success. Region and
 * map ids are passed as given, without range checks.
 */
interface MapHelper {
    suspend fun getMapsList(
        regionId: Int,
    ): ApiResponse<MapsListResponseData>

    suspend fun getMap(
        regionId: Int,
        mapId: Int,
    ): ApiResponse<MapResponseData>
}
