/*
 * Loads payment methods from the settings worker into the view model, with loading set true for
 * the duration of the request.
 */
package app.ui

import app.coroutines.CoroutineUtils
import app.error.ViewModelException
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.fragment.PaymethodListFragmentViewModel

class UpdatePaymethodsTask(
    private val scope: CoroutineScope,
    private val viewModel: PaymethodListFragmentViewModel,
    private val forceRefresh: Boolean
) {
    suspend fun run() {
        try {
            viewModel.loading.value = true
            viewModel.paymethods
                .setValue(
                    viewModel.cityExport.getSettingsWorker().getPaymethods()
                )
            viewModel.loading.value = false
        } catch (ex: Exception) {
            // On failure paymethods keep their previous value; the error and the loading reset are
            // published only while the scope is still active, and forceRefresh is passed into the
            // exception unchanged.
            if (CoroutineUtils.isActive(scope.coroutineContext)) {
                viewModel.loading.value = false
                viewModel.details.value = ViewModelException(ex, forceRefresh)
            }
        }
    }
}
