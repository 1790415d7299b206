package app.handlers

import app.random.base.RandomSource

/**
 * Random source for runtimes without ThreadLocalRandom: each thread gets its own java.util.Random.
 */
class DefaultHandler : RandomSource() {
    private val implStorage = object : ThreadLocal<java.util.Random>() {
        override fun initialValue(): java.util.Random = java.util.Random()
    }

    override fun impl(): java.util.Random = implStorage.get()!!
}
