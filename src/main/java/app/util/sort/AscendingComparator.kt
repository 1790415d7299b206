/*
 * Compares values in natural order; reversed() returns DescendingComparator rather than wrapping
 * this object.
 */
package app.util.sort

import java.util.Comparator

internal object AscendingComparator : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        return a.compareTo(b)
    }

    override fun reversed(): Comparator<Comparable<Any>> = DescendingComparator
}
