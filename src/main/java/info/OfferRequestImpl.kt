/*
 * Requests the offer for the session's region and maps the outcome to an ApiResponse. A failed
 * call gives the HTTP code, a nonzero body status is kept as is, and status 0 gives the offer URL.
 */
package info

import app.prefs.SessionStore
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.info.OfferResponseData

class OfferRequestImpl(private val apiService: ApiService) : OfferRequest {

    override suspend fun execute(): ApiResponse<OfferResponseData> {
        val response = apiService.getOffer(SessionStore.region)

        return if (response.isSuccessful) {
            val offerResponse = response.body()!!
            if (offerResponse.status == 0) {
                // A null url alongside status 0 throws instead of producing an error result.
                ApiResponse.result(
                    offerResponse.status,
                    OfferResponseData(
                        offerResponse.url!!
                    )
                )
            } else {
                ApiResponse.result(offerResponse.status)
            }
        } else {
            ApiResponse.result(response.code())
        }
    }
}
