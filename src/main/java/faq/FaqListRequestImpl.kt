package faq

import app.prefs.CryptoUtils
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.faq.FaqListResponseData
import settings.SessionCache
import app.prefs.SessionStore

class FaqListRequestImpl(val apiService: ApiService) : FaqListRequest {

    override suspend fun execute(): ApiResponse<FaqListResponseData> {
        // A registered user with a session takes the map route, keyed by city, which sends no
        // request key or signature.
        if (!SessionStore.isUnregistered && SessionStore.hasSession(false)) {
            return unauthorizedExecute(SessionStore.city)
        }

        // Throws if no value is cached in SessionCache, so this path needs it set beforehand.
        val requestKey = SessionCache.cachedValue!!
        val region = SessionStore.appRegion
        // The request is signed with a hash of the region id
        val signatureSource = StringBuilder().append(SessionStore.appRegion).toString()
        val signature = CryptoUtils.hash(signatureSource)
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
        val region = SessionStore.appRegion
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
