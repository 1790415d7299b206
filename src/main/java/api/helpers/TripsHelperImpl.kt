/*
 * Fetches the trips for a number behind a session check. When the request returns status 6, it
 * logs in and re-enters getTripsList.
 */
package api.helpers

import app.trip.requests.TripsListRequest
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.trip.TripsListResponseData

class TripsHelperImpl(
    private val sessionHelper: SessionHelper,
    private val tripsListRequest: TripsListRequest,
) : TripsHelper {

    override suspend fun getTripsList(number: String): ApiResponse<TripsListResponseData> {
        val sessionCheck = sessionHelper.ensureSession(true)
        if (sessionCheck.status != 0) return ApiResponse.result(sessionCheck.status)

        // Unlike the favorite-card calls, this retry path does not check SessionStore for a user
        // id, so any status 6 triggers a login.
        val response = tripsListRequest.fetchTrips(number)

        // On status 6, log in again and retry the request
        if (response.status != 6) {
            return response
        }

        val loginResult = sessionHelper.login()

        if (loginResult.status != 0) {
            return ApiResponse.result(loginResult.status)
        }

        return getTripsList(number)
    }

}
