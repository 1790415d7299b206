/*
 * Switches the app language when a choice is made in settings by comparing the chosen label with
 * the ru string resource, then running the change in a coroutine on the host NewMainActivity's
 * scope.
 */
package app.ui

import app.coroutines.CoroutineUtils
import app.ui2.changeLanguage
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

class LanguageSelectedHandler(private val fragment: SettingsFragment) : (String) -> Unit {
    override fun invoke(language: String) {
        // Any label other than the ru one, including unknown text, selects en; the sheet is
        // dismissed right after launching, without waiting for the change.
        if(language == fragment.requireContext().resources.getString(R.string.ruLanguage)) {
            CoroutineUtils.launch(app.util.AppHelpers.scope(fragment.activity as NewMainActivity)) { (fragment.activity as NewMainActivity).changeLanguage(this, "ru") }
        } else {
            CoroutineUtils.launch(app.util.AppHelpers.scope(fragment.activity as NewMainActivity)) { (fragment.activity as NewMainActivity).changeLanguage(this, "en") }
        }

        fragment.settingsHelper?.dismiss()
    }

}
