/*
 * Contract for fetching the feedback subject list, wrapped in an ApiResponse.
 */
package app.feedback

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.feedback.FeedbackSubjectsListResponseData

interface FeedbackSubjectsListRequest {

    suspend fun execute(): ApiResponse<FeedbackSubjectsListResponseData>

}
