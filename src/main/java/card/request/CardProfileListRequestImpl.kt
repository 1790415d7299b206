/*
 * Fetches all card profiles as one encrypted blob and maps them to CardProfile objects. The
 * request is signed over the region alone. On status 0, the list field is Base64-decoded,
 * decrypted by CryptoUtils.helper and parsed as a JSON array through CardProfileListType. Failures
 * return the body status, the HTTP code, or -1 if decoding or parsing throws.
 */
package card.request

import app.prefs.decodeBase64
import app.prefs.Logging
import app.prefs.SessionStore
import app.prefs.CryptoUtils
import signing.getSignature
import com.google.gson.Gson
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardProfileResponseData
import ru.cyvezo.transport.virtualcard.CardProfile

class CardProfileListRequestImpl(
    private val apiService: ApiService
) : CardProfileListRequest {
    
    override suspend fun execute(): ApiResponse<List<CardProfile>> {
        val signature = getSignature("${SessionStore.region}")
        val gson = Gson()
        val response = apiService.listCardProfiles(SessionStore.region, CryptoUtils.cachedValue!!, signature)
        return if (response.isSuccessful) {
            val body = response.body()!!
            if (body.status == 0) {
                try {
                    val list = String(
                        CryptoUtils.helper.decrypt(body.list!!.decodeBase64()),
                        Charsets.UTF_8
                    )
                    val data: List<CardProfileResponseData?> = Gson().fromJson(list, CardProfileListType().type)
                    // Null array entries are dropped, and the fifth CardProfile argument is always
                    // null here.
                    ApiResponse.result(body.status, data.filterNotNull().map { CardProfile(it.id, it.name, it.period, it.price, null, it.color) })
                } catch (e: Exception) {
                    Logging.logger.logStackTrace(javaClass.simpleName, e)
                    ApiResponse.result(-1)
                }

            } else {
                ApiResponse.result(body.status)
            }
        } else {
            ApiResponse.result(response.code())
        }
    }
}
