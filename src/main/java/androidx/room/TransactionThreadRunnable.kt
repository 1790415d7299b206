package androidx.room

import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

class TransactionThreadRunnable constructor(
    val continuation: CancellableContinuation<ContinuationInterceptor>,
    val job: Job
) : Runnable {

    /**
     * The !! requires the running context to hold a ContinuationInterceptor. Without one, this
     * throws before the continuation resumes.
     */
    override fun run() {
        // Hands this thread's dispatcher to the waiting continuation, then keeps the thread busy until the job ends
        runBlocking { continuation.resumeWith(Result.success(coroutineContext[ContinuationInterceptor]!!)).also { job.join() } }
    }
}
