package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.banner.BannerResponseData
import ru.cyvezo.transport.api.models.banner.BannersListResponseData

/**
 * Banner lookups that return the transport ApiResponse rather than throwing.
 */
interface BannerHelper {
    suspend fun getBannersList(): ApiResponse<BannersListResponseData>
    suspend fun getBanner(bannerId: Int): ApiResponse<BannerResponseData>
}
