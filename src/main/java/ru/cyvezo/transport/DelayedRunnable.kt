package ru.cyvezo.transport

/**
 * The steps App.AppState.setCardStateDelayed posts after its delay: 1 ends the card-state change
 * it marked with isCardStateChanging, 2 lets the widgets redraw the card state.
 */
class DelayedRunnable(private val step: Int) : Runnable {

    override fun run() {
        when (step) {
            1 -> App.isCardStateChanging = false
            2 -> App.AppState.sendWidgetUpdates()
        }
    }
}
