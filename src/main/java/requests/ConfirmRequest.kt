/*
 * Suspending contract: submit a confirmation code, receive a status response.
 */
package requests

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData

interface ConfirmRequest {
    suspend fun execute(code: String): ApiResponse<StatusResponseData>
}
