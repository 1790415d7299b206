package banners

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.banner.BannerResponseData

/**
 * One banner by its id; the result carries the status code.
 */
interface BannerRequest {
    suspend fun execute(bannerId: Int): ApiResponse<BannerResponseData>
}
