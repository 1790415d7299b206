/*
 * Fetches one page of operations, given by offset and limit, from the worker's helper and throws
 * on any other status.
 */
package repository

import app.error.APIException
import ru.cyvezo.transport.api.models.operation.OperationItem

internal open class OperationsFetchSuspend(
    private val operationsWorker: OperationsWorkerImpl,
    private val offset: Int, private val limit: Int
) {
    suspend operator fun invoke(): List<OperationItem> {
        val response = operationsWorker.operationsHelper.getOperationsList(offset, limit)
        // statuses 0 and 7 are both accepted
        if (response.status != 0 && response.status != 7) {
            with(response.status) { throw APIException(this) }
        }
        // A null data or operations field yields an empty list, not an error.
        return response.data?.operations ?: emptyList()
    }
}
