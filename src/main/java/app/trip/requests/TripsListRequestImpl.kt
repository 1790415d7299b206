/*
 * Fetches a region's trips and decodes each encrypted list entry into a TripItem. The request
 * carries the SessionStore.region value, the region, the cached crypto value and a signature over
 * the session value followed by the region. A failed HTTP response returns its status code.
 */
package app.trip.requests

import signing.getSignature
import app.prefs.CryptoUtils
import app.prefs.CryptoUtils2
import app.prefs.Logging
import app.prefs.SessionStore
import com.google.gson.Gson
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.trip.TripItem
import ru.cyvezo.transport.api.models.trip.TripsListResponse
import ru.cyvezo.transport.api.models.trip.TripsListResponseData

class TripsListRequestImpl(private val apiService: ApiService) : TripsListRequest {

    override suspend fun fetchTrips(region: String) : ApiResponse<TripsListResponseData> {
        val sessionId = SessionStore.region
        val sign = getSignature("$sessionId$region")
        val response = apiService.listTrips(sessionId, region, CryptoUtils.cachedValue!!, sign)
        if (response.isSuccessful) {
            val tlr: TripsListResponse = response.body()!!
            // Only status 0 leads to decoding; any other status is returned without a payload.
            if (tlr.status == 0) {
                try {
                    val gson = Gson()
                    val tripItems = mutableListOf<TripItem>()
                    // Each entry is Base64-decoded, decrypted, read as UTF-8 and parsed by Gson,
                    // keeping the server's order.
                    for (encryptedFileItem in tlr.list!!) {
                        val item = gson.fromJson(String(CryptoUtils.helper.decrypt(CryptoUtils2.decodeBase64(encryptedFileItem)), Charsets.UTF_8), TripItem::class.java)
                        tripItems.add(item)
                    }
                    return ApiResponse.result(tlr.status, TripsListResponseData(tripItems))
                } catch (ex: Exception) {
                    if (Logging.DEBUG) {
                        Logging.logger.logStackTrace(TripsListRequestImpl::class.java.simpleName, ex)
                    }
                    return ApiResponse.result(-1)
                }
            } else {
                return ApiResponse.result(tlr.status)
            }
        } else {
            return ApiResponse.result(response.code())
        }
    }
}
