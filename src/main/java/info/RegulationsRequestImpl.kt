/*
 * Requests the rules for the session's region with the same outcome mapping as the offer request.
 * A failed call gives the HTTP code, a nonzero body status is passed through, and status 0 gives
 * the rules URL.
 */
package info

import app.prefs.SessionStore
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.info.RegulationsResponseData

class RegulationsRequestImpl(private val apiService: ApiService) : RegulationsRequest {

    override suspend fun execute(): ApiResponse<RegulationsResponseData> {
        val response = apiService.getRegulations(SessionStore.region)

        return if (response.isSuccessful) {
            // An empty body, or a null url under status 0, throws, so callers must expect
            // exceptions as well as error results.
            val regulationsResponse = response.body()!!
            if (regulationsResponse.status == 0) {
                ApiResponse.result(
                    regulationsResponse.status,
                    RegulationsResponseData(
                        regulationsResponse.url!!
                    )
                )
            } else {
                ApiResponse.result(regulationsResponse.status)
            }
        } else {
            ApiResponse.result(response.code())
        }
    }
}
