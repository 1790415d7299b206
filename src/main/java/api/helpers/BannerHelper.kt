/*
 * Declares suspend calls that fetch the banner list or a single banner by id as wrapped API
 * responses.
 */
package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.banner.BannerResponseData
import ru.cyvezo.transport.api.models.banner.BannersListResponseData

interface BannerHelper {
    suspend fun getBanners(): ApiResponse<BannersListResponseData>
    suspend fun getBanner(id: Int): ApiResponse<BannerResponseData>
}
