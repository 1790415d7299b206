package banners

import app.util.AppHelpers
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import app.prefs.decodeBase64
import retrofit2.Response
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.banner.BannerItem
import ru.cyvezo.transport.api.models.banner.BannerResponse
import ru.cyvezo.transport.api.models.banner.BannerResponseData
import signing.getSignature

class BannerRequestImpl(private val apiService: ApiService) : BannerRequest {

    /**
     * Without a user id an unregistered session takes the language route; otherwise the request is
     * signed over the region and the banner id.
     */
    override suspend fun execute(bannerId: Int): ApiResponse<BannerResponseData> {
        val response = if (!SessionStore.SessionManager.hasUserId() && SessionStore.SessionManager.isUnregistered(false)) {
            apiService.getBannerForLanguage(SessionStore.region, bannerId, AppHelpers.appLanguage())
        } else {
            apiService.getBannerForUser(SessionStore.region, bannerId, CryptoUtils.cachedValue!!, getSignature("${SessionStore.region}$bannerId"))
        }
        return result(response)
    }

    /**
     * The picture comes as Base64 text and is handed on as bytes; a missing banner or an
     * undecodable picture is reported as status -1.
     */
    private fun result(response: Response<BannerResponse>): ApiResponse<BannerResponseData> {
        if (!response.isSuccessful) {
            return ApiResponse.result(response.code())
        }
        val body = response.body()!!
        if (body.status != 0) {
            return ApiResponse.result(body.status)
        }
        return try {
            val banner = body.banner!!
            ApiResponse.result(
                body.status,
                BannerResponseData(BannerItem(banner.title, banner.subtitle, banner.picture.decodeBase64(), banner.url, banner.updated, banner.map))
            )
        } catch (e: Exception) {
            ApiResponse.result(-1)
        }
    }
}
