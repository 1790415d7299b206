/*
 * Fetches about-the-application text and its update marker from ApiService. Session state decides
 * between two requests: a signed one, or a token-based one for unregistered sessions. execute
 * picks the path, and unauthorizedExecute handles the token path but can also be called directly.
 * Both paths map the outcome the same way. A failed HTTP call yields its code, a nonzero body
 * status is passed through, and status 0 wraps updated and text into AboutResponseData.
 */
package info

import signing.getSignature
import androidx.activity.ActivityUtils
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.info.AboutResponseData

class AboutRequestImpl(private val apiService: ApiService) : AboutRequest {

    override suspend fun execute(language: String): ApiResponse<AboutResponseData> {
        // Unregistered sessions without a user id use the unauthorized endpoint
        return if (!SessionStore.hasUserId() && SessionStore.isUnregistered(false)) {
            unauthorizedExecute(language, ActivityUtils.getToken())
        } else {
            // The signature covers the region followed directly by the language, so region "r1"
            // with "en" signs "r1en". Both values must match those sent to getAbout.
            val digest = getSignature("${SessionStore.region}$language")
            // Requires CryptoUtils.cachedValue to be set; a null value throws here.
            val response = apiService.getAbout(SessionStore.region, language, CryptoUtils.cachedValue!!, digest)
            if (response.isSuccessful) {
                // A successful response with an empty body throws here instead of returning an
                // error result.
                val aboutResponse = response.body()!!
                if (aboutResponse.status == 0) {
                    try {
                        ApiResponse.result(
                            aboutResponse.status,
                            AboutResponseData(
                                aboutResponse.updated,
                                aboutResponse.text
                            )
                        )
                    } catch (e: Exception) {
                        // Any exception while building the result data becomes status -1.
                        ApiResponse.result(-1)
                    }
                } else {
                    ApiResponse.result(aboutResponse.status)
                }
            } else {
                ApiResponse.result(response.code())
            }
        }
    }

    suspend fun unauthorizedExecute(
        language: String,
        token: String
    ): ApiResponse<AboutResponseData> {
        val response = apiService.getAboutForLanguage(SessionStore.region, language, token)

        return if (response.isSuccessful) {
            val aboutResponse = response.body()!!
            if (aboutResponse.status == 0) {
                try {
                    ApiResponse.result(
                        aboutResponse.status,
                        AboutResponseData(
                            aboutResponse.updated,
                            aboutResponse.text
                        )
                    )
                } catch (e: Exception) {
                    ApiResponse.result(-1)
                }
            } else {
                ApiResponse.result(aboutResponse.status)
            }
        } else {
            ApiResponse.result(response.code())
        }
    }
}
