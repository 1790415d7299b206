/*
 * Marks the model as loading, calls the location worker with the id, then hands a list refresh on
 * the view model scope to CoroutineUtils.launch.
 */
package app.ui

import app.util.ViewModelHelpers
import androidx.lifecycle.viewModelScope
import app.coroutines.CoroutineUtils
import kotlinx.coroutines.currentCoroutineContext
import ru.cyvezo.transport.fragment.DeviceListFragmentViewModel

suspend fun deleteAppCoroutine(model: DeviceListFragmentViewModel, id: Int) {
        try {
            model.loading.value = true
            model.cityExport.getLocationWorker().installApp(id)
            CoroutineUtils.launch(model.viewModelScope) { with(UpdateAppsListCoroutine(model, false)) { update() } }
        } catch (e: Exception) {
            // If the coroutine is no longer active, loading and error are left untouched;
            // otherwise loading is cleared and the exception posted.
            if (CoroutineUtils.isActive(currentCoroutineContext())) {
                model.loading.value = false
                ViewModelHelpers.postError(e, false, model.error)
            }
            return
        }
}
