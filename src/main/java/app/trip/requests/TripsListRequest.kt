/*
 * Declares the suspending call that fetches the trip list for a region.
 */
package app.trip.requests

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.trip.TripsListResponseData

interface TripsListRequest {
    suspend fun fetchTrips(region: String): ApiResponse<TripsListResponseData>
}
