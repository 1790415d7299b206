package app.ui2

import ru.cyvezo.transport.activity.FastPayActivity

/**
 * Index 0 clears the payment exit flag; every other index clears the app exit flag.
 */
class FastPayRunnable(private val activity: FastPayActivity, private val index: Int) : Runnable {
    override fun run() {
        when (index) {
            0 -> activity.payExitPressed = false
            else -> activity.exitPressed = false
        }
    }
}
