/*
 * Saves edited first and last names to the profile. Each name is sent to the session worker only
 * if it differs from the value in the session, and then both are stored in the session.
 */
package app.ui

import app.util.ViewModelHelpers
import app.coroutines.CoroutineUtils
import app.prefs.SessionStore
import ru.cyvezo.transport.fragment.ProfileViewModel
import kotlin.coroutines.coroutineContext

class SetPrivateDataFieldsCoroutine(
    private val model: ProfileViewModel,
    private val firstValue: String,
    private val secondValue: String
) {
    suspend fun run() {
        try {
            // busy stays false while the save runs and is set back to true only on success.
            model.busy.value = false
            if(SessionStore.session.getFirstName()!=firstValue || SessionStore.session.getLastName()!=secondValue) {
                model.loading.value = true
                if(SessionStore.session.getFirstName()!=firstValue) model.cityExport.getSessionWorker().setProfileFirstName(firstValue)
                if(SessionStore.session.getLastName()!=secondValue) model.cityExport.getSessionWorker().setProfileLastName(secondValue)
                // The session is updated only after both remote calls return, so a failed call
                // leaves the old names in place.
                SessionStore.session.setFirstName(firstValue)
                SessionStore.session.setLastName(secondValue)
            }
            model.busy.value = true
            model.loading.value = false
        }
        catch(ex: Exception){
            // On failure, the visible fields are reset to the session names and the error is
            // posted, but only while the coroutine is still active.
            if(CoroutineUtils.isActive(coroutineContext)) {
                model.loading.value = false
                model.userName.value = SessionStore.session.getFirstName()
                model.userLastName.value = SessionStore.session.getLastName()
                ViewModelHelpers.postError(ex, false, model.error)
            }
        }
    }
}
