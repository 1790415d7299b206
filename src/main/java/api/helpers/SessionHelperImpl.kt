package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import app.prefs.CryptoUtils
import app.prefs.SessionManager

class SessionHelperImpl(private val loginHelper: LoginHelper) : SessionHelper {
    override suspend fun ensureSession(allowPreLogin: Boolean): ApiResponse<*> {
        // Nothing to do without a user when pre-login is not allowed, or when the session keys are already set
        return if (!SessionManager.hasUserId() && !allowPreLogin ||
            CryptoUtils.cachedValue != null && CryptoUtils.secretKey != null) {
            ApiResponse.result<Any>(0)
        } else if (SessionManager.hasUserId()) {
            login()
        } else {
            // Pre-login was allowed but there is no user id, so there is no one to log in.
            ApiResponse.result<Any>(5)
        }
    }

    override suspend fun login(): ApiResponse<*> {
        return loginHelper.login()
    }
}
