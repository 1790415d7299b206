/*
 * Removes the user's profile by uninstalling through the location worker, removing each virtual
 * card, then clearing keys and the session. Only the first step can abort the routine; failures
 * after it are ignored.
 */
package app.ui

import app.util.ViewModelHelpers
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.fragment.SettingsFragmentViewModel

suspend fun removeProfile(scope: CoroutineScope, model: SettingsFragmentViewModel) {
    model.isCrashReportsEnabled.value = true
    try {
        model.cityExport.locationWorker.uninstallApp(SessionStore.userId)
    } catch (e: Exception) {
        if (scope.coroutineContext.isActive) {
            ViewModelHelpers.postError(
                e,
                false,
                model.profile
            )
            model.profile.value = null
        }
        return
    }
    try {
        // A failing removal skips that card and continues with the rest.
        for (card in model.cityExport.virtualCardWorker.getUserCardsList()) {
            try {
                model.cityExport.virtualCardWorker.removeCard(card)
            } catch (ignored: Exception) { }
        }
    } catch (ignored: Exception) { }
    try {
        // This local cleanup runs even when listing or removing cards failed.
        CryptoUtils.secretKey = null
        CryptoUtils.cachedValue = null
        SessionStore.SessionManager.clearSession(true)
        model.isAnalyticsEnabled.value = true
    } catch (e: Exception) {
    }
}
