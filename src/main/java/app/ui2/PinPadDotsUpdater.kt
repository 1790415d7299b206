package app.ui2

internal class PinPadDotsUpdater(
    private val pinPadFragment: PinPadFragment,
    private val position: Int,
    private val text: String
) {

    fun run() {
        // The dots view may not be initialized yet; any failure is ignored
        try {
            // Posting defers the update until the dots view has been laid out, on its UI thread.
            pinPadFragment.mIndicatorDots.post(
                IndicatorDotsUpdater(position, text, pinPadFragment)
            )
        } catch (ignored: Exception) { }

    }

}
