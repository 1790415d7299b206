/*
 * Compares values in reverse natural order by swapping the arguments; reversed() returns
 * AscendingComparator.
 */
package app.util.sort

import java.util.Comparator

internal object DescendingComparator : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        return b.compareTo(a)
    }

    override fun reversed(): Comparator<Comparable<Any>> = AscendingComparator
}
