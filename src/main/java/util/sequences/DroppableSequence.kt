/*
 * Sequence that can fold a further drop into a DropSequence.
 */
package util.sequences

internal interface DroppingSequence<T> : Sequence<T> {
    fun drop(n: Int): DropSequence<T>
}
