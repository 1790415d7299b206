/*
 * Fetches the feedback subject list, choosing the route with the same session test the feedback
 * sender uses. The signed route signs the region string alone and sends it with
 * CryptoUtils.cachedValue. The unsigned route sends the city index and device id to a separate
 * endpoint. Both routes turn body status 0 or 7 into a result carrying a list, and any other
 * status or HTTP failure into a bare code.
 */
package app.feedback

import signing.getSignature
import androidx.activity.ActivityUtils
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import com.google.gson.Gson
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.feedback.FeedbackSubjectsListResponseData

class FeedbackSubjectsListRequestImpl(
        private val apiService: ApiService
) : FeedbackSubjectsListRequest {

    override suspend fun execute(): ApiResponse<FeedbackSubjectsListResponseData> {
        val isRegister = SessionStore.SessionManager.hasUserId()

        return if (!isRegister && SessionStore.SessionManager.isUnregistered(false)) {
            val cityIndex = SessionStore.SessionManager.getCity()
            val deviceId = ActivityUtils.deviceId()
            unauthorizedExecute(cityIndex, deviceId)
        } else {
            // The signature covers only the region, since this request carries no other data.
            val stringToHash = StringBuilder()
                    .append(SessionStore.region)

            val signature = getSignature(stringToHash.toString())
            val response = apiService.listFeedbackSubjects(
                    SessionStore.region,
                    CryptoUtils.cachedValue!!,
                    signature)
            if (response.isSuccessful) {
                val responseData = response.body()!!
                // Status 7 is accepted alongside 0. A missing list becomes empty, so callers
                // always get a non-null list for these two statuses.
                if (responseData.status == 0 || responseData.status == 7) {
                    ApiResponse.result(
                            responseData.status,
                            FeedbackSubjectsListResponseData(
                                    subjects = responseData.list ?: emptyList()
                            )
                    )
                } else {
                    // Any other body status is returned without a subject list.
                    ApiResponse.result(responseData.status)
                }
            } else {
                // On HTTP failure the raw HTTP code, such as 404, becomes the result status.
                ApiResponse.result(response.raw().code)
            }
        }
    }

    /**
     * Unsigned variant: no signature or cached value is sent, only the city index and the device
     * id.
     */
    suspend fun unauthorizedExecute(
        cityIndex: Int,
        deviceId: String
        ): ApiResponse<FeedbackSubjectsListResponseData> {
        val gson = Gson()
        val response = apiService.listFeedbackSubjectsForMap(
            SessionStore.region,
            cityIndex, deviceId)
        if (response.isSuccessful) {
            // The !! throws if a successful response has no body.
            val responseData = response.body()!!
            if (responseData.status == 0 || responseData.status == 7) {
                return ApiResponse.result(
                    responseData.status,
                    FeedbackSubjectsListResponseData(
                        subjects = responseData.list ?: emptyList()
                    )
                )
            } else {
                return ApiResponse.result(responseData.status)
            }
        } else {
            return ApiResponse.result(response.raw().code)
        }
    }

}
