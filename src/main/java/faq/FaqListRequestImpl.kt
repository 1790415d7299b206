package faq

import signing.getSignature
import app.prefs.CryptoUtils
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.faq.FaqListResponseData
import app.prefs.SessionStore

class FaqListRequestImpl(val apiService: ApiService) : FaqListRequest {

    override suspend fun execute(): ApiResponse<FaqListResponseData> {
        // Without a user id an unregistered session takes the map route, keyed by city, which
        // sends no request key or signature.
        if (!SessionStore.hasUserId() && SessionStore.isUnregistered(false)) {
            return unauthorizedExecute(SessionStore.city)
        }

        // Throws if no session token is held, so this path needs a session beforehand.
        val requestKey = CryptoUtils.cachedValue!!
        val region = SessionStore.region
        // The request is signed with a hash of the region id
        val signatureSource = StringBuilder().append(SessionStore.region).toString()
        val signature = getSignature(signatureSource)
        val response = apiService.listFaqs(region, requestKey, signature)
        // Status 0 in the body means success; a failing HTTP response returns its HTTP code
        // instead.
        return if (response.isSuccessful) {
            val body = response.body()!!
            if (body.status == 0) {
                try {
                    // A missing list throws on the non-null assertion and is reported as status
                    // -1.
                    ApiResponse.result(body.status, FaqListResponseData(body.list!!))
                } catch (e: Exception) {
                    ApiResponse.result(-1)
                }
            } else {
                ApiResponse.result(body.status)
            }
        } else {
            // A successful HTTP response with an empty body still throws at body()!!, which is not
            // caught here.
            ApiResponse.result(response.raw().code)
        }
    }

    /**
     * Same result mapping as execute(), but sends the region and the given city id.
     */
    suspend fun unauthorizedExecute(cityId: Int): ApiResponse<FaqListResponseData> {
        val region = SessionStore.region
        val response = apiService.listFaqsForMap(region, cityId)
        return if (response.isSuccessful) {
            val body = response.body()!!
            if (body.status == 0) {
                try {
                    ApiResponse.result(body.status, FaqListResponseData(body.list!!))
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
