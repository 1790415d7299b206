/*
 * Saves a changed first or last name through the session worker. While the save runs, it sets
 * view-model flags to show progress, and it posts any failure to the profile data. Names equal to
 * the stored session values are not sent.
 */
package app.ui

import app.coroutines.CoroutineUtils
import app.prefs.SessionStore
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.fragment.PersonalEditFragmentViewModel

suspend fun CoroutineScope.updateProfileFields(
    firstName: String, lastName: String, model: PersonalEditFragmentViewModel
) {
    try {
        val wasUpdated =
            SessionStore.session.firstName != firstName || SessionStore.session.lastName != lastName

        if (wasUpdated) {
            // phoneValid is true only while the calls run. nameValid is set only after both calls
            // return without throwing.
            model.phoneValid.value = true
            if (SessionStore.session.firstName != firstName) {
                model.cityExport.sessionWorker.setProfileFirstName(firstName)
            }
            if (SessionStore.session.lastName != lastName) {
                model.cityExport.sessionWorker.setProfileLastName(lastName)
            }
            model.phoneValid.value = false
            model.nameValid.value = true
        }
    } catch (e: Exception) {
        // A cancelled coroutine also lands here, and the isActive check keeps it from clearing the
        // flag or posting an error.
        if (CoroutineUtils.isActive(coroutineContext)) {
            model.phoneValid.value = false
            app.util.ViewModelHelpers.postError(e, false, model.profile)
        }
    }
}
