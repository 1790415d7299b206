package app.ui

import app.util.ViewModelHelpers
import app.prefs.FeatureFlags
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.fragment.PersonalEditFragmentViewModel
import kotlin.coroutines.coroutineContext

class PersonalProfileSyncCoroutine(
    val viewModel: PersonalEditFragmentViewModel
) {
    suspend operator fun invoke() {
        try {
            // phoneValid stays true for the whole fetch and is cleared on both success and
            // failure.
            viewModel.phoneValid.setValue(true)
            // First and last name are only fetched when online profiles are enabled, and the
            // e-mail is fetched either way.
            if (FeatureFlags.isProfileEnabled()) {
                viewModel.cityExport.getSessionWorker().getProfileFirstName()
                viewModel.cityExport.getSessionWorker().getProfileLastName()
            }
            viewModel.cityExport.getSessionWorker().getProfileEmail()
            viewModel.phoneValid.setValue(false)
            viewModel.editing.setValue(true)   // mark editing enabled
        } catch (e: Exception) {
            if (coroutineContext.isActive) {
                viewModel.phoneValid.setValue(false)
                ViewModelHelpers.postError(e, true, viewModel.profile)
            }
        }
    }
}
