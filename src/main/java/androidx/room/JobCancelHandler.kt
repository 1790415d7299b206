/*
 * Cancel callback that cancels the given job and ignores the throwable.
 */
package androidx.room

import kotlinx.coroutines.Job

class JobCancelHandler constructor(val job: Job
) : (Throwable?) -> Unit {

    override fun invoke(throwable: Throwable?) {
        job.cancel(null)
    }
}
