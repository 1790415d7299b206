/*
 * Passes each signup call straight to its request object, with no session check or retry. The
 * email goes to a ConfirmRequest and the code to a SignupConfirmRequest.
 */
package api.helpers

import requests.ConfirmRequest
import requests.SignupConfirmRequest
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData

class SignupHelperImpl(
    private val signupRequest: ConfirmRequest,
    private val signupConfirmRequest: SignupConfirmRequest
) : SignupHelper {
    override suspend fun signup(email: String): ApiResponse<StatusResponseData> {
        return signupRequest.execute(email)
    }

    override suspend fun confirmSignup(emailCode: String): ApiResponse<StatusResponseData> {
        return signupConfirmRequest.execute(emailCode)
    }
}
