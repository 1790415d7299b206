package repository

/**
 * The feedback worker (FeedbackWorkerImpl): the subjects list and sending a message, both through
 * FeedbackHelper. WorkerRegistry hands it out as its feedbackWorker.
 */
interface MifareWorker2 {
    suspend fun getFeedbackSubjects(): List<String>

    suspend fun sendFeedback(name: String?, email: String?, phone: String?, message: String?, pic: ByteArray?): String?
}
