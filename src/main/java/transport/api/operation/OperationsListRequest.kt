/*
 * Contract for fetching a page of operations that starts at an id, with an optional time filter.
 */
package transport.api.operation

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.operation.OperationsListResponseData

interface OperationsListRequest {

    suspend fun execute(startId : Int, pageSize : Int, timeFilter : String?) : ApiResponse<OperationsListResponseData>

}
