package util.sequences

/**
 * A source of elements that are provided through its iterator.
 */
fun interface Sequence<out T> {
    /**
     * Some sequences allow only one call to this. Others return a fresh iterator on each call.
     */
    public operator fun iterator(): Iterator<T>
}
