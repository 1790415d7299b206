/*
 * Contract for suspend lookups of operations: a single one by id, or offset/limit pages by route
 * or filtered by number.
 */
package repository

import ru.cyvezo.transport.api.models.operation.OperationItem

interface OperationsWorker {

    suspend fun getOperation(operationId: Int): OperationItem?

    suspend fun getOperationsByRoute(offset: Int, limit: Int): List<OperationItem>

    suspend fun getOperationsByNumber(
        offset: Int,
        limit: Int,
        number: String
    ): List<OperationItem>
}
