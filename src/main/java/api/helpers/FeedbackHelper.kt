/*
 * Declares the feedback operations: fetching the list of subjects to choose from, and sending one
 * message with optional contact details and an optional attachment given as raw bytes.
 */
package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.feedback.FeedbackResponseData
import ru.cyvezo.transport.api.models.feedback.FeedbackSubjectsListResponseData

interface FeedbackHelper {
    suspend fun getFeedbackSubjectsList(): ApiResponse<FeedbackSubjectsListResponseData>
    /**
     * Every field may be null; a null attachment sends no file.
     */
    suspend fun sendFeedback(
        subject: String?,
        email: String?,
        phone: String?,
        message: String?,
        attachment: ByteArray?
    ): ApiResponse<FeedbackResponseData>
}
