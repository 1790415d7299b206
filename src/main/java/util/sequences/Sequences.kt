package util.sequences

/**
 * Returns a sequence over the elements of this iterator, wrapped in a [ConstrainedOnceSequence].
 */
fun <T> Iterator<T>.asSequence(): Sequence<T> {
    // The lambda returns this same iterator every time, so the sequence can be traversed only
    // once.
    return Sequence { this }.constrainOnce()
}

private fun <T> Sequence<T>.constrainOnce(): Sequence<T> {
    return if (this is ConstrainedOnceSequence<T>) this else ConstrainedOnceSequence(this)
}
