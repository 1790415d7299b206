/*
 * Contract for fetching a single operation by id as an ApiResponse of OperationResponseData.
 */
package transport.api.operation

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.operation.OperationResponseData

interface OperationRequest {

    suspend fun execute(id : Int) : ApiResponse<OperationResponseData>

}
