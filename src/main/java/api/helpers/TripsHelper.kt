/*
 * Declares one suspending call that fetches the trips list for a number.
 */
package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.trip.TripsListResponseData

interface TripsHelper {
    suspend fun getTripsList(number: String): ApiResponse<TripsListResponseData>
}
