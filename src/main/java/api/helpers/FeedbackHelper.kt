package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.feedback.FeedbackResponseData
import ru.cyvezo.transport.api.models.feedback.FeedbackSubjectsListResponseData

/**
 * Feedback subjects and sending feedback with a binary attachment.
 */
interface FeedbackHelper {
    suspend fun getFeedbackSubjectsList(): ApiResponse<FeedbackSubjectsListResponseData>
    /**
     * The attachment is required; an empty array is the only way to send no file.
     */
    suspend fun sendFeedback(
        subject: String,
        message: String,
        contact: String,
        cardState: String,
        attachment: ByteArray
    ): ApiResponse<FeedbackResponseData>
}
