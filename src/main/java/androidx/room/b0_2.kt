/*
 * Coroutine context element holding a control Job, a dispatcher and a depth counter. Every
 * instance reports the shared companion KEY, so a context lookup by KEY returns it.
 */
package androidx.room

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job

class b0_2(
    transactionThreadControlJob: Job,
    val transactionDispatcher: ContinuationInterceptor,
) : CoroutineContext.Element {

    val transactionThreadControlJob: Job = transactionThreadControlJob

    /**
     * Starts at zero and can be changed atomically.
     */
    val transactionDepth: AtomicInteger = AtomicInteger(0)

    override val key: CoroutineContext.Key<b0_2>
        get() = KEY

    class a_2 : CoroutineContext.Key<b0_2>

    companion object {
        val KEY: a_2 = a_2()
    }
}
