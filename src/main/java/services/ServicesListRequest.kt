/*
 * Contract for fetching the service list as an ApiResponse that wraps the service data.
 */
package services

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.service.ServicesListResponseData

interface ServicesListRequest {
    suspend fun execute(): ApiResponse<ServicesListResponseData>
}
