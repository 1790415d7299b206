/*
 * Exposes a coroutine Job as a ListenableFuture whose value comes from complete(), while the way
 * the job ends decides failure or cancellation. Callers must call complete() before the job
 * finishes normally. Every future method reads the inner SettableFuture, so cancelling the future
 * does not cancel the job.
 */
package app.work.coroutine

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job

internal class JobListenableFuture<R>(job: Job) : ListenableFuture<R> {
    private val job: Job = job
    private val completer = SettableFuture.create<R>()

    init {
        job.invokeOnCompletion { throwable ->
            if (throwable == null) {
                // A normal finish without a prior complete() call fails this requirement inside
                // the completion handler.
                require(completer.isDone)
            } else if (throwable is CancellationException) {
                completer.cancel(true)
            } else {
                // Other failures unwrap one level of cause, so the future reports the underlying
                // exception.
                completer.setException(throwable.cause ?: throwable)
            }
        }
    }

    fun complete(result: R) {
        completer.set(result)
    }

    override fun addListener(listener: Runnable, executor: Executor) {
        completer.addListener(listener, executor)
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        return completer.cancel(mayInterruptIfRunning)
    }

    override fun isCancelled(): Boolean {
        return completer.isCancelled
    }

    override fun isDone(): Boolean {
        return completer.isDone
    }

    override fun get(): R {
        return completer.get()
    }

    override fun get(timeout: Long, unit: TimeUnit): R {
        return completer.get(timeout, unit)
    }
}
