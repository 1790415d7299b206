/*
 * Applies a visual state to PinPadFragment, chosen by the mode passed in. Mode 0 refreshes the UI,
 * hides the error and success images and restarts the static animation. Mode 2 sets the biometric
 * frame's visibility using the same three checks as the pin pad's biometric button, then pauses
 * for half a second. Any other mode hides only the error image and restarts the static animation,
 * leaving the success image as it was.
 */
package app.ui2

import android.content.Context
import android.view.View
import androidx.biometric.BiometricManager
import app.prefs.SessionManager
import ru.cyvezo.transport.App

/**
 * Runnable, отвечающий за изменение состояния.
 */
class PinStateRunnable(private val mode: Int, private val screen: PinPadFragment) : Runnable {

    override fun run() {
        when (mode) {
            0    -> {
                screen.updateUi()
                screen.errorImageView.visibility = View.INVISIBLE
                screen.successImageView.visibility = View.INVISIBLE
                screen.staticImageView.visibility = View.VISIBLE
                screen.staticAnim.start()
            }
            2    -> {
                try {
                    // Any exception from the checks or the assignment is swallowed, leaving the
                    // frame's visibility unchanged.
                    screen.biometricFrame.visibility =
                        if (BiometricManager.from(App.AppState.context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS &&
                            SessionManager.isBiometricSecure() &&
                            !App.AppState.context
                                .getSharedPreferences("settings", Context.MODE_PRIVATE).getString("pin-phrase", "").isNullOrEmpty())
                            View.VISIBLE else View.INVISIBLE
                    try {
                        // Pauses the thread that runs this runnable for 500 ms after the
                        // visibility update; an interrupt ends the pause early and is ignored.
                        Thread.sleep(500)
                    } catch (e: InterruptedException) {
                        // Nothing
                    }
                } catch (e: Exception) {
                    // Nothing
                }
            }
            else -> {
                screen.errorImageView.visibility = View.INVISIBLE
                screen.staticImageView.visibility = View.VISIBLE
                screen.staticAnim.start()
            }
        }
    }
}
