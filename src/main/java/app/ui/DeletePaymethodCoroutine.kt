/*
 * Removes one saved payment method through the view model's settings worker, then launches a list
 * refresh in the view model's own scope. Loading is set on entry. On failure, loading is cleared
 * and the error posted only when CoroutineUtils.isActive accepts the caller's context.
 */
package app.ui

import app.util.ViewModelHelpers
import androidx.lifecycle.viewModelScope
import app.coroutines.CoroutineUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.fragment.PaymethodListFragmentViewModel

class DeletePaymethodCoroutine(
    private val viewModel: PaymethodListFragmentViewModel,
    private val paymethod: PaymethodItem
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            viewModel.loading.value = true
            val worker = viewModel.cityExport.getSettingsWorker()
            // A null id throws here, and the catch below turns that into a posted error.
            worker.removePaymethod(paymethod.type, paymethod.id!!)
            // The refresh runs in viewModelScope, not the caller's scope, and loading is not reset
            // on this success path.
            viewModel.viewModelScope.launch {
                UpdatePaymethodsTask(this, viewModel, false).run()
            }
        } catch (e: Exception) {
            if (CoroutineUtils.isActive(scope.coroutineContext)) {
                viewModel.loading.value = false
                ViewModelHelpers.postError(e, false, viewModel.details)
            }
        }
    }
}
