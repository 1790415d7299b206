/*
 * Declares a suspending fetch of trip items from a starting version.
 */
package repository

import ru.cyvezo.transport.api.models.trip.TripItem

interface TripWorker {
    suspend fun getTrips(startVersion: String): List<TripItem>
}
