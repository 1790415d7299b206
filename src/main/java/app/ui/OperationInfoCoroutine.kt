/*
 * Fetches the operation for operationId from the notification worker into the operation LiveData,
 * with loading true during the call. On failure, if the coroutine is still active, loading is
 * cleared and the error is posted to details.
 */
package app.ui

import app.util.ViewModelHelpers
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.fragment.OperationFragmentViewModel
import kotlin.coroutines.coroutineContext

class OperationInfoCoroutine(
    val viewModel: OperationFragmentViewModel,
    val operationId: Int
) {
    suspend operator fun invoke() {
        try {
            viewModel.loading.setValue(true)
            val orgDao = viewModel.operation
            val cityExport = viewModel.cityExport
            val operation = cityExport.getNotificationWorker().getOperation(operationId)
            orgDao.setValue(operation)
            viewModel.loading.setValue(false)
        } catch (e: Exception) {
            if (coroutineContext.isActive) {
                viewModel.loading.setValue(false)
                ViewModelHelpers.postError(e, true, viewModel.details)
            }
        }
    }
}
