package faq

import androidx.activity.j_2
import app.prefs.CryptoUtils
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.faq.FaqResponseData
import settings.SessionCache
import app.prefs.SessionStore

class FaqRequestImpl(val apiService: ApiService) : FaqRequest {

    override suspend fun execute(faqId: Int): ApiResponse<FaqResponseData> {
        // A registered user with a session takes the language-keyed route without a signature.
        if (!SessionStore.isUnregistered && SessionStore.hasSession(false)) {
            return unauthorizedExecute(faqId, j_2.m())
        }

        // The request is signed with a hash of the region id and the FAQ id
        val signatureSource = StringBuilder()
            .append(SessionStore.appRegion)
            .append(faqId)
            .toString()
        // For example, region 12 and FAQ id 5 give the hashed source "125".
        val signature = CryptoUtils.hash(signatureSource)
        val apiKey = SessionStore.appRegion
        // Throws if SessionCache holds no value.
        val requestKey = SessionCache.cachedValue!!

        val response = apiService.getFaq(apiKey, faqId, requestKey, signature)
        return if (response.isSuccessful) {
            val body = response.body()!!
            if (body.status == 0) {
                try {
                    // A missing question throws on the non-null assertion and is reported as
                    // status -1.
                    ApiResponse.result(body.status, FaqResponseData(body.question!!))
                } catch (e: Exception) {
                    ApiResponse.result(-1)
                }
            } else {
                ApiResponse.result(body.status)
            }
        } else {
            // A failed HTTP call returns the raw HTTP status code, such as 404.
            ApiResponse.result(response.raw().code)
        }
    }

    /**
     * Mirrors execute()'s result mapping, but sends the region, FAQ id and language with no
     * signature.
     */
    suspend fun unauthorizedExecute(
        faqId: Int,
        lang: String
    ): ApiResponse<FaqResponseData> {
        val region = SessionStore.appRegion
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
