/*
 * Fetches one FAQ entry by id over one of two routes. A session with no user id that counts as
 * unregistered uses unauthorizedExecute, which sends region, id and app language with no
 * signature. Any other session sends region, id, the cached request key and a signature over
 * region followed by id. Both routes map the HTTP response into an ApiResponse the same way.
 */
package faq

import signing.getSignature
import app.util.AppHelpers
import app.prefs.CryptoUtils
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.faq.FaqResponseData
import app.prefs.SessionStore

class FaqRequestImpl(val apiService: ApiService) : FaqRequest {

    override suspend fun execute(faqId: Int): ApiResponse<FaqResponseData> {
        // Without a user id an unregistered session takes the language-keyed route without a
        // signature.
        if (!SessionStore.hasUserId() && SessionStore.isUnregistered(false)) {
            return unauthorizedExecute(faqId, AppHelpers.appLanguage())
        }

        // The request is signed with a hash of the region id and the FAQ id
        val signatureSource = StringBuilder()
            .append(SessionStore.region)
            .append(faqId)
            .toString()
        // The two values are joined with no separator, so a region of 7 and FAQ id 42 are hashed
        // as "742".
        val signature = getSignature(signatureSource)
        val apiKey = SessionStore.region
        // Throws if no session token is held.
        val requestKey = CryptoUtils.cachedValue!!

        val response = apiService.getFaq(apiKey, faqId, requestKey, signature)
        return if (response.isSuccessful) {
            val body = response.body()!!
            // A body status of 0 means success; any other body status is returned unchanged as the
            // result code.
            if (body.status == 0) {
                try {
                    ApiResponse.result(body.status, FaqResponseData(body.question!!))
                } catch (e: Exception) {
                    // A null question makes the non-null assertion throw, which is caught here and
                    // reported as -1.
                    ApiResponse.result(-1)
                }
            } else {
                ApiResponse.result(body.status)
            }
        } else {
            // When the HTTP call fails, the raw HTTP status code, such as 404, becomes the result.
            ApiResponse.result(response.raw().code)
        }
    }

    suspend fun unauthorizedExecute(
        faqId: Int,
        lang: String
    ): ApiResponse<FaqResponseData> {
        val region = SessionStore.region
        // This route reads only the region from the session and needs no session token.
        val response = apiService.getFaqForLanguage(region, faqId, lang)
        return if (response.isSuccessful) {
            val body = response.body()!!
            if (body.status == 0) {
                try {
                    ApiResponse.result(body.status, FaqResponseData(body.question!!))
                } catch (e: Exception) {
                    ApiResponse.result(-1)
                }
            } else {
                ApiResponse.result(body.status)
            }
        } else {
            ApiResponse.result(response.raw().code)
        }
    }
}
