package maps

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.map.MapsListResponseData

/**
 * The maps of a region; the result carries the status code.
 */
interface MapsListRequest {
    suspend fun execute(regionId: Int): ApiResponse<MapsListResponseData>
}
