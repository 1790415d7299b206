/*
 * Runs tasks on an executor service and posts each outcome through a handler, so callbacks run on
 * the handler's thread rather than on the worker. Each submission pairs its runnable with its
 * future in a concurrent set. cancelAll flags every runnable and cancels its future, and a posted
 * callback that finds its flag set skips the user callback. After each delivery, the set drops
 * entries whose future reports done or cancelled.
 */
package ru.brisarex.geo.mapssdk.async

import android.os.Handler
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

internal class DefaultAsyncExecutor(
    private val executorService: ExecutorService,
    private val callbackHandler: Handler
): AsyncExecutor {
    private val disposable: MutableSet<Pair<TaskRunnable<*>, Future<*>>> = Collections.newSetFromMap(ConcurrentHashMap())

    override fun <T> execute(
        task: () -> T,
        onSuccess: (T) -> Unit,
        onError: (Exception) -> Unit
    ) {
        TaskRunnable(
            task,
            onSuccess,
            onError
        ).also {
            // The runnable is submitted before the pair is added, so the task may already be
            // running when it enters the set.
            disposable.add(Pair(it, executorService.submit(it)))
        }
    }

    override fun cancelAll() {
        disposable.forEach { (runnable, future) ->
            runnable.cancelled.set(true)
            // Passing false lets a running task finish; its outcome is still posted, but the
            // cancelled flag suppresses the callback.
            future.cancel(false)
        }
        disposable.clear()
    }

    private fun removeCompleted() {
        disposable.removeAll(FinishedPredicate)
    }

    internal inner class TaskRunnable<T> (
        private val task: () -> T,
        private val onSuccess: (T) -> Unit,
        private val onError: (Exception) -> Unit
    ) : Runnable {
        // Once set, results are no longer delivered to the callbacks.
        val cancelled = AtomicBoolean(false)

        override fun run() {
            try {
                task().let {
                    callbackHandler.post {
                        notifyResult(it)
                    }
                }
            } catch (exception: Exception) {
                // Only Exception is caught, and it is delivered through the handler the same way
                // as a result.
                callbackHandler.post {
                    notifyError(exception)
                }
            }
        }

        private fun notifyResult(result: T) {
            if (!cancelled.get()) onSuccess.invoke(result)

            removeCompleted()
        }

        private fun notifyError(exception: Exception) {
            if (!cancelled.get()) onError.invoke(exception)

            removeCompleted()
        }
    }
}
