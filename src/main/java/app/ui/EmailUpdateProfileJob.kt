/*
 * Saves a new profile email: returns early when it matches the stored email ignoring case,
 * validates it, and only when emailInvalid is false calls the session worker between loading true
 * and false, then sets saved.
 */
package app.ui

import app.util.ViewModelHelpers
import app.prefs.SessionStore
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.fragment.EmailEditFragmentViewModel
import kotlin.coroutines.coroutineContext

suspend inline fun EmailEditFragmentViewModel.runEmailUpdateProfileJob(newEmail: String) {
    try {
        if (SessionStore.getEmail().toLowerCase() == newEmail.toLowerCase()) return

        validateEmail(newEmail)

        if (emailInvalid.value == false) {
            loading.setValue(true)
            cityExport.getSessionWorker().setProfileEmail(newEmail)
            saved.setValue(true)
            loading.setValue(false)
        }
    } catch (e: Exception) {
        // Errors are posted only while the coroutine is still active, so cancellation is not
        // reported as an error.
        if (coroutineContext.isActive) {
            loading.setValue(false)
            ViewModelHelpers.postError(e, false, error)
        }
    }
}
