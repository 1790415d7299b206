package repository

import api.helpers.TripsHelper
import app.error.APIException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.api.models.trip.TripItem

class TripsWorkerImpl(
    private val tripsHelper: TripsHelper,
) : TripWorker {

    /**
     * The trips of the card [startVersion] names. Status 7 means no trips; any other non-zero
     * status becomes an APIException carrying that status.
     */
    override suspend fun getTrips(startVersion: String): List<TripItem> = withContext(Dispatchers.IO) {
        val response = tripsHelper.getTripsList(startVersion)
        if (response.status != 0 && response.status != 7) {
            throw APIException(response.status)
        }
        response.data?.trips ?: listOf()
    }
}
