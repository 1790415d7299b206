/*
 * Builds and shows a cancelable logout confirmation dialog for the settings screen. The negative
 * button just dismisses it, while the positive button passes the choice to
 * SettingsActionClickListener with action 0.
 */
package app.ui

import app.util.MessageDialog
import app.ui2.DialogDismissListener
import ru.ps55.omka.R

class LogoutDialogCoroutine(
    private val settingsFragment: SettingsFragment
) {
    fun run() {
        val builder = MessageDialog(settingsFragment.requireContext(), 10)
        builder.setCancelable(true)
        builder.setMessage(settingsFragment.getString(R.string.logoutDialogMessage))
        builder.setNegativeButton(settingsFragment.getString(R.string.logoutDialogNegative),
            DialogDismissListener(builder, 8), null
        )
        builder.setPositiveButton(settingsFragment.getString(R.string.logoutDialogPositive),
            SettingsActionClickListener(settingsFragment,builder,0), null
        )
        builder.show()
    }
}
