/*
 * Fetches operations through OperationHelper on the IO dispatcher. It turns unaccepted response
 * statuses into APIException and casts the untyped response data to the expected model.
 */
package repository

import api.helpers.OperationHelper
import app.error.APIException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.api.models.operation.OperationResponseData
import ru.cyvezo.transport.api.models.operation.OperationsListResponseData

class OperationsWorkerImpl(
    val operationsHelper: OperationHelper,
) : OperationsWorker {

    override suspend fun getOperation(operationId: Int): OperationItem? {
        return withContext(Dispatchers.IO) {
            val response = operationsHelper.getOperation(operationId)

            // Any status other than 0 is rethrown with that status code.
            if (response.status != 0) throw APIException(response.status)

            // A null or wrongly typed payload fails the cast, and that failure is reported as
            // APIException(-1) rather than as a cast error.
            try {
                return@withContext (response.data as OperationResponseData).operation
            } catch (e: Exception) {
                throw APIException(-1)
            }
        }
    }

    override suspend fun getOperationsByRoute(offset: Int, limit: Int): List<OperationItem> {
        // Paging is handled by OperationsFetchSuspend, which is built with this worker and invoked
        // at once.
        return withContext(Dispatchers.IO) { OperationsFetchSuspend(this@OperationsWorkerImpl, offset, limit)() }
    }

    override suspend fun getOperationsByNumber(
        offset: Int,
        limit: Int,
        number: String
    ): List<OperationItem> {
        return withContext(Dispatchers.IO) {
            val response = operationsHelper.getFilteredOperationsList(offset, limit, number)

            // Statuses 0 and 7 both pass, and with either of them a null payload gives an empty
            // list.
            if (response.status != 0 && response.status != 7) throw APIException(response.status)

            (response.data as OperationsListResponseData?)?.operations ?: emptyList()
        }
    }
}
