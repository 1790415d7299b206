/*
 * Runnable whose index picks one action on a NewMainActivity: 0 hides the operation notification,
 * 1 clears the session's ctrlMagic and the cardWritten flag and then calls finishAffinity, and any
 * other index resets backPressedOnce.
 */
package app.ui2

import android.view.View
import app.prefs.SessionStore
import ru.cyvezo.transport.activity.NewMainActivity

class MainActivityRunnable(private val activity: NewMainActivity, private val index: Int) : Runnable {
    override fun run() {
        when (index) {
            0 -> {
                try {
                    activity.operationNotification.visibility = View.GONE
                } catch (e: Exception) {
                }
            }
            1 -> {
                SessionStore.ctrlMagic = null

                try {
                    app.util.AppHelpers.cardWritten = false
                } catch (e: Exception) {
                }

                activity.finishAffinity()
            }
            else -> activity.backPressedOnce = false
        }
    }
}
