package util.sequences

import java.util.concurrent.atomic.AtomicReference

/**
 * Wraps a sequence so that only the first call to iterator succeeds; later calls throw.
 */
internal class ConstrainedOnceSequence<T>(sequence: Sequence<T>) : Sequence<T> {
    private val sequenceRef = AtomicReference(sequence)

    override fun iterator(): Iterator<T> {
        val sequence = sequenceRef.getAndSet(null) ?: throw IllegalStateException("This sequence can be consumed only once.")
        return sequence.iterator()
    }
}
