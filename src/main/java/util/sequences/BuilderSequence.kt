/*
 * Sequence built from a suspend builder block, which reruns for every iterator.
 */
package util.sequences

internal class BuilderSequence<T>(private val block: suspend SequenceScope<T>.() -> Unit) : Sequence<T> {
    override fun iterator(): Iterator<T> = iterator(block)
}
