/*
 * Routes pin pad taps to PinPadFragment according to a mode fixed when the listener is built.
 * Modes 1 to 4 verify the pin, start biometric unlock, delete the last digit and open a reset-app
 * confirmation dialog; every other mode is number input. The listener keeps no state of its own;
 * it reads and changes the screen's enteredPin, indicator dots and button state.
 */
package app.ui2

import android.content.Context
import android.view.View
import app.util.MessageDialog
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import app.crypto.KeystoreHelper
import app.prefs.SessionManager
import com.google.android.material.snackbar.a_2
import ru.cyvezo.transport.App
import ru.ps55.omka.R

/**
 * Слушатель кликов
 */
class PinPadClickListener (private val mode: Int, private val screen: PinPadFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> screen.clickNumber (view)
            1 -> {
                screen.vibrate ()
                // Verification is triggered explicitly with true, separately from digit entry.
                screen.verifyPin (true)
            }
            2 -> {
                screen.vibrate()
                // The biometric prompt is offered only for these two actionFragment values; for
                // any other value this mode only vibrates.
                if (screen.actionFragment == 8900 || screen.actionFragment == 8902) {
                    // All three checks must pass: the device can authenticate, the session is
                    // marked biometric secure, and the "pin-phrase" entry in the "settings"
                    // preferences is non-empty. A missing entry reads as "" and so blocks the
                    // prompt.
                    if (BiometricManager.from(App.AppState.context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS &&
                        SessionManager.isBiometricSecure() &&
                        !App.AppState.context.getSharedPreferences ("settings", Context.MODE_PRIVATE).getString ("pin-phrase", "")
                            .isNullOrEmpty()) {

                            // The cipher is used only when a key exists and initCipher(2) returns
                            // true; otherwise the value is null, the run block below is skipped
                            // and no prompt appears.
                            val querySignature = if (KeystoreHelper.hasKey() && KeystoreHelper.initCipher (2)) KeystoreHelper.cipher else null
                            querySignature?.run {
                                // Pad buttons are made unclickable before the prompt opens, so
                                // digits can't be entered while it is shown.
                                screen.setButtonsClickable (false)
                                screen.biometricPrompt.authenticate (screen.promptInfo, BiometricPrompt.CryptoObject (this))
                            }
                    }
                }
            }
            3 -> {
                // On an empty pin nothing is removed, but the tap still vibrates and refreshes the
                // UI.
                if (screen.pinLength > 0) {
                    if (screen.pinLength == 1) {
                        screen.enteredPin = ""
                    } else {
                        // Drops the last character, for example "123" becomes "12".
                        screen.enteredPin = screen.enteredPin.substring(0, screen.enteredPin.length - 1)
                    }
                    // The dots are redrawn from the screen's current pinLength.
                    screen.mIndicatorDots.showNumber(screen.pinLength, "")
                }
                screen.vibrate()
                screen.updateUi()
            }
            4 -> {
                // The dialog can't be dismissed by back or outside taps, so the user must choose
                // one of the two buttons.
                val builder = MessageDialog(screen.requireContext(), 10)
                builder.setCancelable(false)
                builder.setTitle(screen.getString(R.string.pinPadResetAppTitle))
                builder.setMessage(screen.getString(R.string.pinPadResetAppDialogMessage))
                builder.setPositiveButton(
                    screen.getString(R.string.pinPadResetAppDialogPositive),
                    a_2(2, screen, builder), null)
                builder.setNegativeButton(screen.getString(R.string.pinPadResetAppDialogNegative),
                    DialogDismissListener(builder, 1), null)
                builder.show()
            }
            // These modes behave the same as the fallback branch.
            5, 6, 7, 8, 9, 10, 11, 12 -> screen.clickNumber (view)
            else                      -> screen.clickNumber (view)
        }
    }
}
