/*
 * Lazily maps each element. The transformer runs once per next call, while hasNext only asks the
 * source.
 */
package util.sequences

internal class TransformSequence<T, R>(
        private val sequence: Sequence<T>,
        private val transformer: (T) -> R
) : Sequence<R> {
    override fun iterator(): Iterator<R> = object : Iterator<R> {
        val iterator = sequence.iterator()
        override fun next(): R {
            return transformer(iterator.next())
        }

        override fun hasNext(): Boolean {
            return iterator.hasNext()
        }
    }
}
