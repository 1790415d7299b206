/*
 * Random source backed by ThreadLocalRandom, taking the calling thread's generator on each call.
 */
package app.random

import app.random.base.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : RandomSource() {
    override fun impl(): Random {
        return ThreadLocalRandom.current()
    }

    /**
     * until is excluded, and from must be less than until or an IllegalArgumentException is
     * thrown.
     */
    override fun nextInt(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }
}
