/*
 * Fetches the app list for the current SessionStore region and turns the reply into an
 * ApiResponse. The request is signed over the region and sent with CryptoUtils.cachedValue. An
 * encrypted base64 list in the body is decoded, decrypted and parsed from JSON. Any failure in
 * that chain becomes status -1.
 */
package app.requests

import signing.getSignature
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import app.prefs.decodeBase64
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.app.AppItem
import ru.cyvezo.transport.api.models.app.AppsListResponseData

class AppsListRequestImpl(private val apiService: ApiService) : AppsListRequest {
    override suspend fun execute(): ApiResponse<AppsListResponseData> {
        // The region is concatenated onto an empty string so the signature is computed over its
        // text form.
        val t = getSignature("" + SessionStore.region)
        val response = apiService.listApps(SessionStore.region, CryptoUtils.cachedValue!!, t)
        return if (response.isSuccessful) {
            val data = response.body()!!
            if (data.status == 0) {
                try {
                    // A null list or bad base64, ciphertext or JSON all throw here and end in the
                    // -1 result below.
                    val decryptedList = CryptoUtils.helper.decrypt(data.list!!.decodeBase64()).toString(Charsets.UTF_8)
                    val dataList = Gson().fromJson<List<AppItem>>(decryptedList, AppItemListToken().type)
                    ApiResponse.result(data.status, AppsListResponseData(dataList))
                } catch (exc: Exception) {
                    ApiResponse.result(-1)
                }
            } else {
                ApiResponse.result(data.status)
            }
        } else {
            // On an HTTP failure, the HTTP status code is reported in place of an API status.
            ApiResponse.result(response.code())
        }
    }

    /**
     * Subclassing TypeToken keeps the generic List<AppItem> type at runtime, which Gson needs to
     * build a typed list.
     */
    class AppItemListToken : TypeToken<List<AppItem>>()
}
