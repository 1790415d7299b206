package banners

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.banner.BannersListResponseData

/**
 * The region's banner list, in the server's order; the result carries the status code.
 */
interface BannersListRequest {
    suspend fun execute(): ApiResponse<BannersListResponseData>
}
