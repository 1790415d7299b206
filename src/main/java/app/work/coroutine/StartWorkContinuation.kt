/*
 * Runs doWork and stores its result, or any thrown error, in worker.future; the suppression lets
 * it reach hidden members.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package app.work.coroutine

import androidx.work.CoroutineWorker
import kotlinx.coroutines.CoroutineScope

internal fun startWork(worker: CoroutineWorker): suspend CoroutineScope.() -> Unit = {
    try {
        val result = worker.doWork()
        worker.future.set(result)
    } catch (throwable: Throwable) {
        worker.future.setException(throwable)
    }
}
