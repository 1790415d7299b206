package api.helpers

import faq.FaqListRequest
import faq.FaqRequest
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.faq.FaqListResponseData
import ru.cyvezo.transport.api.models.faq.FaqResponseData
import app.prefs.SessionManager

class FaqHelperImpl(
    private val sessionHelper: SessionHelper,
    private val faqListRequest: FaqListRequest,
    private val faqRequest: FaqRequest
) : FaqHelper {
    override suspend fun getFaq(faqId: Int): ApiResponse<FaqResponseData> {
        // Anonymous users pass through with status 0 from ensureSession.
        val session = sessionHelper.ensureSession(false)
        if (session.status != 0) {
            return ApiResponse.result(session.status)
        }

        val firstAttempt = faqRequest.execute(faqId)
        // On status 6 with a known user, log in again and repeat the request
        if (!SessionManager.hasUserId() || firstAttempt.status != 6) {
            return firstAttempt
        }

        // Only a known user reaches this point, since the check above returns early otherwise.
        val reauth = sessionHelper.login()
        if (reauth.status != 0) {
            return ApiResponse.result(reauth.status)
        }

        // Repeats the request once after the fresh login.
        return faqRequest.execute(faqId)
    }

    override suspend fun getFaqList(): ApiResponse<FaqListResponseData> {
        val session = sessionHelper.ensureSession(false)
        if (session.status != 0) {
            return ApiResponse.result(session.status)
        }

        val firstAttempt = faqListRequest.execute()
        // On status 6 with a known user, log in again and repeat the request
        if (!SessionManager.hasUserId() || firstAttempt.status != 6) {
            return firstAttempt
        }

        val reauth = sessionHelper.login()
        if (reauth.status != 0) {
            return ApiResponse.result(reauth.status)
        }

        // Same single retry as getFaq.
        return faqListRequest.execute()
    }
}
