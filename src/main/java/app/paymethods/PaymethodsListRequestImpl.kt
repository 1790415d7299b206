/*
 * Fetches the session's payment methods with a request signed over the region alone. When the
 * response is successful and its status is 0, the list field is Base64-decoded, decrypted, read as
 * UTF-8 JSON and parsed by Gson into PaymethodItem entries. A nonzero status or a failed HTTP code
 * is returned without decoding.
 */
package app.paymethods

import signing.getSignature
import app.prefs.CryptoUtils
import app.prefs.CryptoUtils2
import app.prefs.Logging
import app.prefs.SessionStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.api.models.paymethod.PaymethodsListResponseData

internal class PaymethodsListRequestImpl(private val apiService: ApiService) : PaymethodsListRequest {
    override suspend fun execute() : ApiResponse<PaymethodsListResponseData> {
            val region = SessionStore.region
            val path = "$region"
            val sign = getSignature(path)
            // This `!!` and the body read below sit outside the try, so a failure in either throws
            // and is not mapped to -1.
            val hash = CryptoUtils.cachedValue!!
            val responseEnvelope = apiService.listPaymethods(region, hash, sign)
            if(responseEnvelope.isSuccessful) {
                val response = responseEnvelope.body()!!
                if(response.status != 0) {
                    return ApiResponse.result(response.status)
                }
                try {
                    // A missing list, undecodable Base64, a failed decryption or malformed JSON
                    // are all caught below and reported as -1.
                    val list = response.list!!
                    val decoded = CryptoUtils2.decodeBase64(list)
                    val decrypted = CryptoUtils.helper.decrypt(decoded)
                    val decodedList = decrypted.toString(Charsets.UTF_8)
                    // The decrypted plaintext is logged before it is parsed.
                    Logging.log("PAYMETHOS", decodedList, false)
                    val gson = Gson()
                    // The anonymous TypeToken keeps the generic List<PaymethodItem> type, which
                    // Gson needs to build typed items rather than untyped maps.
                    return ApiResponse.result(response.status, PaymethodsListResponseData(gson.fromJson(decodedList, object : TypeToken<List<PaymethodItem>>(){}.type)))
                } catch (e: Exception) {
                    return ApiResponse.result(-1)
                }
            }
            return ApiResponse.result(responseEnvelope.code())
    }
}
