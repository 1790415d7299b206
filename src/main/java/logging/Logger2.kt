/*
 * Holds a numeric threshold; isEnabled accepts levels at or above it, so threshold 5 accepts 5 and
 * 7 but not 4.
 */
package logging

abstract class Logger2(val level: Int) {
    fun isEnabled(lvl: Int): Boolean = level <= lvl
}
