/*
 * Runnable that, when run, shows the given dot number and text on PinPadFragment's indicator dots.
 */
package app.ui2

internal class IndicatorDotsUpdater(
    private val dot: Int,
    private val text: String,
    private val fragment: PinPadFragment,
) : Runnable {
    override fun run() {
        fragment.mIndicatorDots.showNumber(dot, text)
    }
}
