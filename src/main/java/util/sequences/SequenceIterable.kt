/*
 * Adapts a Sequence to Iterable by handing out its iterator.
 */
package util.sequences

public class SequenceIterable<T>(private val seq: Sequence<T>): Iterable<T> {
    override fun iterator(): Iterator<T> = seq.iterator()
}
