/*
 * Requests the profile email through the session worker, with codeSent true while waiting. On
 * success the result is discarded and the model is marked editable.
 */
package app.ui

import app.util.ViewModelHelpers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.fragment.EmailEditFragmentViewModel

class OnlineProfileUpdateTask(private val model: EmailEditFragmentViewModel) {
    suspend fun run(scope: CoroutineScope) {
        try {
            model.codeSent.value = true
            model.cityExport.getSessionWorker().getProfileEmail()
            model.codeSent.value = false
            model.editable.value = true
        } catch (e: Exception) {
            // Failures after cancellation are ignored; otherwise the busy flag is cleared and the
            // error posted.
            if (scope.isActive) {
                model.codeSent.value = false
                ViewModelHelpers.postError(e, true, model.error)
            }
        }
    }
}
