/*
 * Gives a ring buffer its MutableList size and removal by index by casting itself to RingBuffer
 * and rewriting head, count and the element array; removing an interior element shifts whichever
 * side of it is shorter.
 */
package app.util.deque

import java.util.AbstractList

abstract class RingBufferList<E> : AbstractList<E>(), MutableList<E> {

    final override val size: Int
        get() = (this as RingBuffer<E>).count

    @Suppress("UNCHECKED_CAST")
    final override fun removeAt(index: Int): E {
        val thiz = this as RingBuffer<E>
        if (index < 0 || index >= thiz.count) {
            throw IndexOutOfBoundsException("index: $index, size: ${thiz.count}")
        }

        return when (index) {
            thiz.lastIndex -> return thiz.removeLast()
            0 -> thiz.removeFirst()
            else -> {
                val internalIndex = thiz.wrapIndex(index + thiz.head)
                val element = thiz.elements[internalIndex]
                // Shift the shorter side of the buffer over the removed slot
                if (index < thiz.count shr 1) {
                    // E.g. count 5, index 1: 1 < 5 shr 1, so the front run moves one slot right.
                    if (internalIndex >= thiz.head) {
                        thiz.elements.copyInto(thiz.elements, thiz.head + 1, thiz.head, internalIndex)
                    } else {
                        // The front run wraps: shift the slots before the removed one right, carry
                        // the last array slot into slot 0, then shift from head onward.
                        thiz.elements.copyInto(thiz.elements, 1, 0, internalIndex)
                        thiz.elements[0] = thiz.elements[thiz.elements.size - 1]
                        thiz.elements.copyInto(
                            thiz.elements,
                            thiz.head + 1,
                            thiz.head,
                            thiz.elements.size - 1
                        )
                    }
                    // The old head slot now holds a stale copy, so it is cleared and head
                    // advances.
                    thiz.elements[thiz.head] = null
                    thiz.head = thiz.incremented(thiz.head)
                } else {
                    // endIndex is the last element's slot; the back run moves one slot left, in
                    // one copy when it does not wrap.
                    val endIndex = thiz.wrapIndex(thiz.lastIndex + thiz.head)
                    if (internalIndex <= endIndex) {
                        thiz.elements.copyInto(
                            thiz.elements, internalIndex, internalIndex + 1,
                            endIndex + 1
                        )
                    } else {
                        thiz.elements.copyInto(
                            thiz.elements, internalIndex, internalIndex + 1,
                            thiz.elements.size
                        )
                        // For a wrapped back run, slot 0 is carried to the array end before the
                        // later slots move left.
                        thiz.elements[thiz.elements.size - 1] = thiz.elements[0]
                        thiz.elements.copyInto(thiz.elements, 0, 1, endIndex + 1)
                    }
                    thiz.elements[endIndex] = null
                }
                thiz.count--
                element as E
            }
        }
    }

}
