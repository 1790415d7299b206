package app.util.deque

/**
 * Circular storage behind a [RingBufferList]: [count] elements start at slot [head] of
 * [elements] and wrap around its end.
 */
interface RingBuffer<E> {
    var count: Int
    var head: Int
    val elements: Array<Any?>

    val lastIndex: Int get() = count - 1

    /** Maps a slot index that may run past the end of [elements] back into it. */
    fun wrapIndex(index: Int): Int = if (index >= elements.size) index - elements.size else index

    /** The slot after [index], wrapping to 0 at the end. */
    fun incremented(index: Int): Int = if (index == elements.size - 1) 0 else index + 1

    fun removeFirst(): E

    fun removeLast(): E
}
