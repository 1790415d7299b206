/*
 * Cancellation callback that cancels both the Android CancellationSignal and the coroutine job,
 * ignoring the throwable it receives.
 */
package androidx.room

import android.os.CancellationSignal
import kotlinx.coroutines.Job

class CancellationSignalCancelHandler(
    val cancellationSignal: CancellationSignal,
    val job: Job
) : (Throwable?) -> Unit {

    override fun invoke(throwable: Throwable?) {
        cancellationSignal.cancel()
        job.cancel(null)
    }
}
