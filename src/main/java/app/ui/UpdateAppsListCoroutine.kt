/*
 * Sets the loading flag, then loads app items through the view model's location worker and
 * publishes them. On failure it clears loading and posts a ViewModelException carrying
 * forceUpdate, but only while CoroutineUtils.isActive accepts the context.
 */
package app.ui

import app.coroutines.CoroutineUtils
import app.error.ViewModelException
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.fragment.DeviceListFragmentViewModel

class UpdateAppsListCoroutine(
    private val viewModel: DeviceListFragmentViewModel,
    private val forceUpdate: Boolean
) {

    suspend fun CoroutineScope.update() {
        try {
            viewModel.loading.value = true
            viewModel.apps.value = viewModel.cityExport.getLocationWorker().getAppItems()
            viewModel.loading.value = false
        } catch (e: Exception) {
            if (CoroutineUtils.isActive(coroutineContext)) {
                viewModel.loading.value = false
                viewModel.error.value = ViewModelException(e, forceUpdate)
            }
        }
    }
}
