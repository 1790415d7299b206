package requests

import app.util.AppHelpers
import app.prefs.AppSignature
import app.prefs.SessionManager
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData
import ru.cyvezo.transport.api.models.session.SignupRequestBody

/**
 * Signup step 1: sends the e-mail the server mails a code to. On success the e-mail is stored, for
 * SignupConfirmRequestImpl sends it with the code.
 */
class ConfirmRequestImpl(
    private val apiService: ApiService
) : ConfirmRequest {
    override suspend fun execute(code: String): ApiResponse<StatusResponseData> {
        val requestBody = SignupRequestBody(
            email = code,
            language = AppHelpers.appLanguage(),
            signature = AppSignature.computeSignatureHash()
        )
        val response = apiService.signUp(SessionManager.region, requestBody)
        return if (response.isSuccessful) {
            val data = response.body()!!
            if (data.status == 0) {
                SessionManager.setEmail(code)
            }
            ApiResponse.result(data.status)
        } else {
            ApiResponse.result(response.code())
        }
    }
}
