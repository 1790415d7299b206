package app.sdk.queue

import definitions.DefinitionParameters

/**
 * A ring buffer of definition parameters that can be used at both ends: the first item sits at
 * index head of buffer, and the items follow it, wrapping round to index 0.
 */
class DefinitionQueue {
    var buffer: Array<DefinitionParameters?> = arrayOfNulls(0)
    var head = 0
    var size = 0

    fun isEmpty(): Boolean = size == 0

    /** Grows the buffer, when needed, to hold at least minCapacity items; the items keep their order. */
    fun ensureCapacity(minCapacity: Int) {
        if (minCapacity <= buffer.size) return
        val grown = arrayOfNulls<DefinitionParameters>(maxOf(minCapacity, buffer.size * 2, MIN_CAPACITY))
        for (i in 0 until size) grown[i] = buffer[(head + i) % buffer.size]
        buffer = grown
        head = 0
    }

    fun removeFirst(): DefinitionParameters {
        if (isEmpty()) throw NoSuchElementException("The queue is empty.")
        val item = buffer[head]!!
        buffer[head] = null
        head = (head + 1) % buffer.size
        size--
        return item
    }

    fun clear() {
        buffer.fill(null)
        head = 0
        size = 0
    }

    private companion object {
        const val MIN_CAPACITY = 10
    }
}
