/*
 * Contract for fetching the region list as an ApiResponse that wraps the region data.
 */
package regions

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.info.RegionsListResponseData

interface RegionsListRequest {
    suspend fun execute() : ApiResponse<RegionsListResponseData>
}
