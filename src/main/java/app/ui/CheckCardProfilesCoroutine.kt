/*
 * Refreshes the view model's card profiles from the card manager, only when that service is
 * available and the list is empty or was last checked over 30 minutes ago; any failure is ignored.
 */
package app.ui

import java.util.concurrent.TimeUnit
import app.prefs.Logging as Logger
import ru.cyvezo.transport.App
import ru.cyvezo.transport.fragment.VirtualCardViewModel

suspend fun checkCardProfilesCoroutine(viewModel: VirtualCardViewModel) {
    try {
        if (!App.isNightecoreAvailable) return
        if (viewModel.profilesList.value.isNullOrEmpty() || System.currentTimeMillis() - viewModel.lastBackgroundCheckTime > TimeUnit.MINUTES.toMillis(30)) {
            // The time is stamped before fetching, so a failed fetch still delays the next attempt
            // unless the list is empty.
            viewModel.lastBackgroundCheckTime = System.currentTimeMillis()
            Logger.log("NITECORE", "checkAvailableCardProfiles()", false)
            viewModel.profilesList.value = viewModel.cardWorkerProvider.getApiWorker().getCardManager().getAvailableCardProfiles()
        }
    } catch (_: Exception) {
    }
}
