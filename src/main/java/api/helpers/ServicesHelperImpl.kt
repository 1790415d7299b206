package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.service.ServicesListResponseData
import services.ServicesListRequest
import app.prefs.SessionManager

class ServicesHelperImpl(
    private val sessionHelper: SessionHelper,
    private val servicesListRequest: ServicesListRequest
) : ServicesHelper {
    override suspend fun getServices(): ApiResponse<ServicesListResponseData> {
        // No pre-login, so a user without an id gets the request sent as is.
        val session = sessionHelper.ensureSession(false)
        if (session.status != 0) {
            return ApiResponse.result(session.status)
        }

        val firstAttempt = servicesListRequest.execute()
        // On status 6 with a known user, log in again and repeat the request
        if (!SessionManager.hasUserId() || firstAttempt.status != 6) {
            return firstAttempt
        }

        val reauth = sessionHelper.login()
        if (reauth.status != 0) {
            return ApiResponse.result(reauth.status)
        }

        // Repeats the request once after the fresh login.
        return servicesListRequest.execute()
    }
}
