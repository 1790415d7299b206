package app.ui

import android.widget.CompoundButton
import app.prefs.Logging

/**
 * Remember-card checkbox of the purchase screen. The choice is read from the checkbox itself when
 * the purchase is submitted (ButtonClickHandler), so a change is only logged here.
 */
class RememberCardListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(view: CompoundButton, isChecked: Boolean) {
        Logging.log("PAY", "REMEMBER $isChecked", false)
    }
}
