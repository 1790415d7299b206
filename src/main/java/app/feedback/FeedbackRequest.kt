/*
 * Contract for sending one feedback message with optional contact details and an optional file
 * attachment, returning the server outcome.
 */
package app.feedback

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.feedback.FeedbackResponseData

interface FeedbackRequest {

    suspend fun execute(
            message: String,
            email: String?,
            name: String?,
            subject: String?,
            fileByteArray: ByteArray?
    ): ApiResponse<FeedbackResponseData>

}
