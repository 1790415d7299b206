/*
 * Sets trips to the card's trips only when the trips feature equals 1 and tripsLimit is positive;
 * otherwise, or on any exception including null features, it sets an empty list.
 */
package app.ui2

import app.prefs.FeatureFlags
import ru.cyvezo.transport.activity.SharedCardInfoViewModel

suspend fun SharedCardInfoViewModel.updateTripsList() {
    try {
        val limit = if (FeatureFlags.features!!.trips == 1) (FeatureFlags.features!!.tripsLimit ?: 0) else 0
        trips.setValue(
            if (limit > 0)
                cityExport.profileWorker.getTrips(cardNumber)
            else emptyList()
        )
    } catch (_: Exception) {
        trips.setValue(emptyList())
    }
}
