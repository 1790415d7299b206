/*
 * Runs a logout sequence: sets a model flag, calls installApp with the stored user id, wipes the
 * cached CryptoUtils values, clears the session and then sets a second model flag.
 */
package app.ui

import app.prefs.CryptoUtils
import app.prefs.SessionStore
import ru.cyvezo.transport.fragment.SettingsFragmentViewModel

class LogoutCoroutine(val model: SettingsFragmentViewModel) {

    suspend fun run() {
        model.isCrashReportsEnabled.value = true

        try {
            model.cityExport.locationWorker.installApp(SessionStore.userId)
        } catch (e: Exception) {
            // The local session is cleared even if the server call fails
        }

        CryptoUtils.cachedValue = null
        CryptoUtils.secretKey = null

        SessionStore.SessionManager.clearSession(true)

        model.isAnalyticsEnabled.value = true

    }
}
