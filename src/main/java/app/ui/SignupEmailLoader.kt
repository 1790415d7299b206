/*
 * Copies the stored session email into the view model's code field; any failure leaves it
 * unchanged.
 */
package app.ui

import app.prefs.SessionStore
import ru.cyvezo.transport.fragment.SignupConfirmFragmentViewModel

class SignupEmailLoader(private val viewModel: SignupConfirmFragmentViewModel) {
    fun load() {
        try {
            viewModel.code.value = SessionStore.getEmail()
        } catch (ex: Exception) {
        }
    }
}
