package app.ui2

import ru.cyvezo.transport.activity.FastPayActivity

/**
 * Index 0 clears the primary delay flag; every other index clears the secondary one.
 */
class FastPayRunnable(private val activity: FastPayActivity, private val index: Int) : Runnable {
    override fun run() {
        when (index) {
            0 -> activity.primaryDelayActive = false
            else -> activity.secondaryDelayActive = false
        }
    }
}
