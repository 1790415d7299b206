/*
 * Declares suspend calls for operations: one by id, one page of all operations, and one page
 * narrowed by a filter string. The last two both return OperationsListResponseData.
 */
package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.operation.OperationResponseData
import ru.cyvezo.transport.api.models.operation.OperationsListResponseData

interface OperationHelper {

    suspend fun getOperation(operationId: Int): ApiResponse<OperationResponseData>

    suspend fun getOperationsList(page: Int, pageSize: Int): ApiResponse<OperationsListResponseData>

    suspend fun getFilteredOperationsList(
        page: Int,
        pageSize: Int,
        filter: String
    ): ApiResponse<OperationsListResponseData>

}
