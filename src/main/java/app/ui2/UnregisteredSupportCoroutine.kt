/*
 * Puts the splash view model into unregistered mode while trueFlag is true: it clears map data
 * when region is 0 or below, checks the card session and enables the mode. On failure, and only
 * while the scope is active, an APIException with status code 2 is posted to regionsState. Any
 * other failure disables unregistered mode and resets trueFlag.
 */
package app.ui2

import app.util.AppHelpers
import app.util.ViewModelHelpers
import app.coroutines.CoroutineUtils
import app.error.APIException
import app.prefs.SessionStore
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.activity.SplashFragmentViewModel

suspend fun SplashFragmentViewModel.unregisteredSupportCheck(scope: CoroutineScope) {
    try {
        trueFlag.value = true
        if (SessionStore.region <= 0) cityExport.map.clearMapData(AppHelpers.appLanguage())
        cityExport.cardWorker.checkSession()
        SessionStore.setUnregisteredMode(true)
        trueFlag.value = false
    } catch (e: Exception) {
        if (CoroutineUtils.isActive(scope.coroutineContext)) {
            if (e is APIException && e.statusCode == 2)
                ViewModelHelpers.postError(e, false, regionsState)
            else {
                SessionStore.setUnregisteredMode(false)
                trueFlag.value = false
            }
        }
    }
}
