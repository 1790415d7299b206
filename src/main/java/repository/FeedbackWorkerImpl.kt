package repository

import api.helpers.FeedbackHelper
import app.error.APIException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.api.models.feedback.FeedbackResponseData
import ru.cyvezo.transport.api.models.feedback.FeedbackSubjectsListResponseData

class FeedbackWorkerImpl(private val feedbackHelper: FeedbackHelper): MifareWorker2 {
    override suspend fun getFeedbackSubjects(): List<String> {
        return withContext(Dispatchers.IO) {
                val response = feedbackHelper.getFeedbackSubjectsList()
                // A non-zero status is passed on as the exception code; the payload is not
                // examined.
                if (response.status != 0) {
                    throw APIException(response.status)
                }
                try {
                    // A missing or wrongly typed payload ends up in the catch and is reported as
                    // code -1.
                    val rd = response.data as FeedbackSubjectsListResponseData?
                    return@withContext rd!!.subjects
                } catch (e: Exception) {
                    throw APIException(-1)
                }
        }
    }

    override suspend fun sendFeedback(name: String?, email: String?, phone: String?, message: String?, pic: ByteArray?): String? {
        return withContext(Dispatchers.IO) {
                val response = feedbackHelper.sendFeedback(
                    name,
                    email,
                    phone,
                    message,
                    pic
                )
                if (response.status != 0) {
                    throw APIException(response.status)
                }
                val rd: FeedbackResponseData?
                try {
                    // As with the subjects list, a null or unexpected payload becomes
                    // APIException(-1).
                    rd = response.data as FeedbackResponseData?
                    return@withContext rd!!.id
                } catch (e: Exception) {
                    throw APIException(-1)
                }
        }
    }
}
