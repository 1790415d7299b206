/*
 * Runs the callable inside a coroutine and resumes the given continuation with its result, or with
 * any Throwable it throws, so the waiting caller sees the failure as an exception.
 */
package androidx.room

import java.util.concurrent.Callable
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

class CoroutinesRoomJobLambda(val callable: Callable<Any?>, val continuation : CancellableContinuation<Any?>) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            continuation.resumeWith(Result.success(callable.call()))
        } catch (cause: Throwable) {
            continuation.resumeWith(Result.failure(cause))
        }
    }
}
