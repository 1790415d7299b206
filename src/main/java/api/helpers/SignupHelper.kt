/*
 * Declares the two signup steps: send an email, then confirm with a code.
 */
package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData

interface SignupHelper {
    suspend fun signup(email: String): ApiResponse<StatusResponseData>
    suspend fun confirmSignup(emailCode: String): ApiResponse<StatusResponseData>
}
