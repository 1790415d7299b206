/*
 * Acts as a one-argument function: it launches RemoveProfileWarningCoroutine in the settings
 * fragment's lifecycle scope and dismisses accountHolder if present.
 */
package app.ui

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class DismissSheetAction(
    private val f: SettingsFragment
) : Function1<Unit, Unit> {
    override fun invoke(unit: Unit) {
        f.lifecycleScope.launch { RemoveProfileWarningCoroutine(f).run() }
        f.accountHolder?.dismiss()
    }
}
