/*
 * Declares a suspend call that returns the service list in an API response.
 */
package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.service.ServicesListResponseData

interface ServicesHelper {
    suspend fun getServices(): ApiResponse<ServicesListResponseData>
}
