/*
 * Lazily skips a leading count of elements. The skipping happens inside the iterator on its first
 * hasNext or next call, and chained drop calls fold into a single count where possible.
 */
package util.sequences

// Skips the first [startIndex] elements of [sequence].
internal class DropSequence<T> : DroppingSequence<T> {
    private val sequence: Sequence<T>
    private val startIndex: Int

    constructor(sequence: Sequence<T>, startIndex: Int) {
        require(startIndex >= 0) { "count must be non-negative, but was $startIndex." }
        this.sequence = sequence
        this.startIndex = startIndex
    }

    // Merges the counts into one wrapper unless their sum overflows.
    override fun drop(n: Int): DropSequence<T> {
        val newStartIndex = startIndex + n
        // For example, startIndex 2 followed by drop(3) gives one wrapper over the source that
        // skips 5. Near Int.MAX_VALUE the sum wraps negative, so this sequence is wrapped instead.
        return if (newStartIndex < 0) DropSequence(this, n) else DropSequence(sequence, newStartIndex)
    }

    override fun iterator(): Iterator<T> = DropIterator(this)

    private class DropIterator<T>(sequence: DropSequence<T>) : Iterator<T> {
        private val iterator: Iterator<T> = sequence.sequence.iterator()
        // Counts down to zero, or stops early if the source runs out first.
        private var left: Int = sequence.startIndex

        override fun hasNext(): Boolean {
            while (left > 0 && iterator.hasNext()) {
                iterator.next()
                left -= 1
            }
            return iterator.hasNext()
        }

        override fun next(): T {
            while (left > 0 && iterator.hasNext()) {
                iterator.next()
                left -= 1
            }
            return iterator.next()
        }
    }
}
