/*
 * Builds and shows a cancelable confirmation dialog for removing the profile, using text from
 * settingsFragment. The positive button is drawn in the error color.
 */
package app.ui

import androidx.core.content.ContextCompat
import app.ui2.DialogDismissListener
import ru.ps55.omka.R

class RemoveProfileWarningCoroutine(
    private val settingsFragment: SettingsFragment
) {
    /**
     * Call only while settingsFragment is attached, because requireContext and getString need its
     * context.
     */
    fun run() {
        val builder = app.util.MessageDialog(settingsFragment.requireContext(), 10)
        builder.setCancelable(true)
        builder.setMessage(settingsFragment.getString(R.string.removeProfileDialogMessage))
        // The negative button is handled by DialogDismissListener, and the positive button by
        // SettingsActionClickListener with settingsFragment.
        builder.setNegativeButton(settingsFragment.getString(R.string.removeProfileDialogNegative), DialogDismissListener(builder, 9), null)
        builder.setPositiveButton(
            settingsFragment.getString(R.string.removeProfileDialogPositive),
            SettingsActionClickListener(settingsFragment, builder, 1),
            ContextCompat.getColor(settingsFragment.requireContext(), R.color.error_color)
        )
        builder.show()
    }
}
