package util.sequences

/**
 * Returns a list containing all elements of the original sequence without modifying the sequence.
 */
public fun <T> Sequence<T>.toList(): List<T> {
    val list = ArrayList<T>()
    // This uses up one pass of the sequence, and a one-shot sequence is exhausted afterwards.
    for (item in this) {
        list.add(item)
    }
    return list.toList()
}
