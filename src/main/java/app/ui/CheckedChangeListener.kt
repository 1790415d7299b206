package app.ui

import android.widget.CompoundButton
import app.prefs.SessionStore
import ru.cyvezo.transport.activity.NewMainActivity

class CheckedChangeListener(val mode: Int, val fragment: SettingsFragment) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (mode) {
            0 -> {
                // Turning the fingerprint on goes through the pinpad with code 8901 so a PIN gets entered
                // first; turning it off, or any change while already enabled, is stored straight
                // away.
                if (!SessionStore.session.isBiometricSecure() && isChecked) {
                    (fragment.activity as NewMainActivity).goToPinpadFragment(8901, true)
                } else {
                    SessionStore.session.setBiometricSecure(isChecked)
                }
            }
            else -> {
                (fragment.activity as NewMainActivity).goToPinpadFragment(if (!isChecked) 8902 else 8901, false)
            }
        }
    }

}
