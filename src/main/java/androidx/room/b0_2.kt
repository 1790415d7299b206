package androidx.room

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.h1
import kotlinx.coroutines.t_2

/**
 * Coroutine context element keyed by KEY; transactionDepth starts at 0 and is shared by everything
 * that reads this element.
 */
class b0_2(
    transactionThreadControlJob: t_2,
    val transactionDispatcher: x1.e_2,
) : x1.f_2.b_2 {

    val transactionThreadControlJob: h1 = transactionThreadControlJob

    val transactionDepth: AtomicInteger = AtomicInteger(0)

    override val key: x1.f_2.c_2<b0_2>
        get() = KEY

    class a_2 : x1.f_2.c_2<b0_2>

    companion object {
        val KEY: a_2 = a_2()
    }
}
