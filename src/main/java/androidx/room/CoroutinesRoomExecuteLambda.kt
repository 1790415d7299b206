/*
 * Suspend lambda that ignores its scope and runs the callable directly, returning its result.
 */
package androidx.room

import java.util.concurrent.Callable
import kotlinx.coroutines.CoroutineScope

class CoroutinesRoomExecuteLambda constructor(val callable: Callable<Any?>) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? = callable.call()
}
