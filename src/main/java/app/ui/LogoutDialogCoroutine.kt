package app.ui

import androidx.appcompat.app.y_2
import app.ui2.DialogDismissListener
import ru.ps55.omka.R

class LogoutDialogCoroutine(
    private val settingsFragment: SettingsFragment
) {
    fun run() {
        // The dialog is cancelable, so dismissing it outside the buttons leaves the session
        // untouched.
        val builder = y_2(settingsFragment.requireContext(), 10)
        builder.d(true)
        builder.e(settingsFragment.getString(R.string.logoutDialogMessage))
        builder.f(settingsFragment.getString(R.string.logoutDialogNegative),
            DialogDismissListener(builder, 8), null
        )
        // Only the positive button carries the settings action; the negative one just dismisses.
        builder.g(settingsFragment.getString(R.string.logoutDialogPositive),
            SettingsActionClickListener(settingsFragment,builder,0), null
        )
        builder.i()
    }
}
