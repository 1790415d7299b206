/*
 * Declares a suspend call that returns the region list in an API response.
 */
package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.info.RegionsListResponseData

interface RegionsHelper {
    suspend fun getRegions(): ApiResponse<RegionsListResponseData>
}
