package app.ui

import androidx.appcompat.widget.d_2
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
            viewModel.phoneValid.k(true)
            // Card type and serial number are only fetched when online profiles are enabled, and
            // the card number is fetched either way.
            if (FeatureFlags.isProfileEnabled()) {
                viewModel.cityExport.profileApi().getCardType()
                viewModel.cityExport.profileApi().getSerialNumber()
            }
            viewModel.cityExport.profileApi().getCardNumber()
            viewModel.phoneValid.k(false)
            viewModel.editing.k(true)   // mark editing enabled
        } catch (e: Exception) {
            if (coroutineContext.isActive) {
                viewModel.phoneValid.k(false)
                d_2.o(e, true, viewModel.profile)
            }
        }
    }
}
