package app.ui

import androidx.core.content.ContextCompat
import app.ui2.DialogDismissListener
import ru.ps55.omka.R

class RemoveProfileWarningCoroutine(
    private val settingsFragment: SettingsFragment
) {
    fun run() {
        // Confirmation dialog before a profile is removed.
        val builder = androidx.appcompat.app.y_2(settingsFragment.requireContext(), 10)
        builder.d(true)
        builder.e(settingsFragment.getString(R.string.removeProfileDialogMessage))
        builder.f(settingsFragment.getString(R.string.removeProfileDialogNegative), DialogDismissListener(builder, 9), null)
        // The positive action is shown in the error colour because it removes the profile.
        builder.g(
            settingsFragment.getString(R.string.removeProfileDialogPositive),
            SettingsActionClickListener(settingsFragment, builder, 1),
            ContextCompat.getColor(settingsFragment.requireContext(), R.color.error_color)
        )
        builder.i()
    }
}
