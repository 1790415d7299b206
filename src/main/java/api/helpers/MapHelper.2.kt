package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.map.MapResponseData
import ru.cyvezo.transport.api.models.map.MapsListResponseData

/**
 * Paged map endpoints; each call answers with an ApiResponse whose status 0 means success.
 */
interface MapHelper {

    suspend fun getMapList(page: Int): ApiResponse<MapsListResponseData>
    suspend fun getMap(mapId: Int, type: Int): ApiResponse<MapResponseData>

}
