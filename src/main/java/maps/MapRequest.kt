package maps

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.map.MapResponseData

/**
 * One map of a region by its id; the result carries the status code.
 */
interface MapRequest {
    suspend fun execute(regionId: Int, mapId: Int): ApiResponse<MapResponseData>
}
