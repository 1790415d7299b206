/*
 * Suspending contract that sends a signup code and returns a status.
 */
package requests

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData

interface SignupConfirmRequest {
    suspend fun execute(code: String): ApiResponse<StatusResponseData>
}
