/*
 * Links two switches on a passcode screen. Kind 0 saves the biometric setting and, when it is
 * switched on, also turns the passcode switch on. For other kinds, switching off also unchecks the
 * biometric switch.
 */
package app.ui

import android.widget.CompoundButton
import app.prefs.SessionStore

class SwitchListener(private val owner: PasscodeFragment, private val kind: Int) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        when (kind) {
            0 -> {
                if (checked) {
                    if (!owner.passcode.isChecked) {
                        owner.passcode.isChecked = true
                    }
                }
                SessionStore.setBiometricSecure(checked)
            }
            else -> {
                if (!checked) {
                    owner.biometric.isChecked = false
                    return
                }
                return
            }
        }
    }
}
