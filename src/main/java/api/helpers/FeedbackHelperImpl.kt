/*
 * Wraps the two feedback requests in a session check and a re-login retry. Each method first asks
 * the session helper for a session without pre-login and returns that status at once unless it is
 * 0. It then runs its request, and when the answer has status 6 while the session store holds a
 * user id, it logs in and calls itself again. A failed login's status is returned in place of the
 * request's answer.
 */
package api.helpers

import app.feedback.FeedbackRequest
import app.feedback.FeedbackSubjectsListRequest
import app.prefs.SessionStore
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.feedback.FeedbackResponseData
import ru.cyvezo.transport.api.models.feedback.FeedbackSubjectsListResponseData

class FeedbackHelperImpl(
    private val sessionHelper: SessionHelper,
    private val feedbackRequest: FeedbackRequest,
    private val feedbackSubjectsListRequest: FeedbackSubjectsListRequest,
) : FeedbackHelper {

    override suspend fun getFeedbackSubjectsList(): ApiResponse<FeedbackSubjectsListResponseData> {
        // Any non-zero status stops the method here, before any request is sent.
        val res = sessionHelper.ensureSession(allowPreLogin = false)
        when (res.status) {
            0 -> Unit
            else -> return ApiResponse.result(res.status)
        }

        return feedbackSubjectsListRequest.execute()
            .let { response ->
                // Status 6 with a stored user: log in again and retry
                if (!SessionStore.SessionManager.hasUserId() || response.status != 6) {
                    response
                } else {
                    // When the login status is not 0, the caller gets that status instead of the
                    // status 6 response.
                    when (val loginRes = sessionHelper.login().status) {
                        0 -> {
                            // The recursive call repeats ensureSession and the request, so each
                            // further status 6 with a stored user id leads to another login and
                            // another call.
                            getFeedbackSubjectsList()
                        }
                        else -> {
                            ApiResponse.result(loginRes)
                        }
                    }
                }
            }
    }

    override suspend fun sendFeedback(
        subject: String?,
        email: String?,
        phone: String?,
        message: String?,
        attachment: ByteArray?,
    ): ApiResponse<FeedbackResponseData> {
        val res = sessionHelper.ensureSession(allowPreLogin = false)
        when (res.status) {
            0 -> Unit
            else -> return ApiResponse.result(res.status)
        }

        return feedbackRequest.execute(
            subject = subject,
            email = email,
            name = phone,
            message = message ?: "",
            fileByteArray = attachment,
        )
            .let { response ->
                // Status 6 with a stored user: log in again and retry
                if (!SessionStore.SessionManager.hasUserId() || response.status != 6) {
                    response
                } else {
                    when (val loginRes = sessionHelper.login().status) {
                        0 -> {
                            // Retries with the same arguments, running the session check again
                            // before the request.
                            sendFeedback(subject, email, phone, message, attachment)
                        }
                        else -> {
                            ApiResponse.result(loginRes)
                        }
                    }
                }
            }
    }
}
