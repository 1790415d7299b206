/*
 * Fetches the banner list or one banner by id, first calling SessionHelper.ensureSession(false)
 * and then running the matching request object. A status of 6 from that first run, when a user id
 * is stored, leads to one login and one repeat of the request. A nonzero status from the session
 * check or the login stops the call and is passed on through ApiResponse.result.
 */
package api.helpers

import banners.BannerRequest
import banners.BannersListRequest
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.banner.BannerResponseData
import ru.cyvezo.transport.api.models.banner.BannersListResponseData
import app.prefs.SessionManager

class BannersHelperImpl(
    private val sessionHelper: SessionHelper,
    private val bannersListRequest: BannersListRequest,
    private val bannerRequest: BannerRequest
) : BannerHelper {
    override suspend fun getBanners(): ApiResponse<BannersListResponseData> {
        val session = sessionHelper.ensureSession(false)
        // Any nonzero status here means no request is sent at all.
        if (session.status != 0) {
            return ApiResponse.result(session.status)
        }

        val firstAttempt = bannersListRequest.execute()
        // On status 6 with a known user, log in again and repeat the request
        if (!SessionManager.hasUserId() || firstAttempt.status != 6) {
            return firstAttempt
        }

        val reauth = sessionHelper.login()
        // A failed login ends the call without a second attempt.
        if (reauth.status != 0) {
            return ApiResponse.result(reauth.status)
        }

        // Repeats the request once after the fresh login.
        return bannersListRequest.execute()
    }

    override suspend fun getBanner(bannerId: Int): ApiResponse<BannerResponseData> {
        val session = sessionHelper.ensureSession(false)
        if (session.status != 0) {
            return ApiResponse.result(session.status)
        }

        val firstAttempt = bannerRequest.execute(bannerId)
        // On status 6 with a known user, log in again and repeat the request
        if (!SessionManager.hasUserId() || firstAttempt.status != 6) {
            return firstAttempt
        }

        val reauth = sessionHelper.login()
        if (reauth.status != 0) {
            return ApiResponse.result(reauth.status)
        }

        // This second run is the last one: its result is returned as is, even if it is status 6
        // again.
        return bannerRequest.execute(bannerId)
    }
}
