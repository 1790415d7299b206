package app.ui2

import app.prefs.FeatureFlags
import ru.cyvezo.transport.activity.SharedCardInfoViewModel

suspend fun SharedCardInfoViewModel.updateTripsList() {
    try {
        val limit = if (FeatureFlags.features!!.trips == 1) (FeatureFlags.features!!.tripsLimit ?: 0) else 0
        trips.k(
            if (limit > 0)
                cityExport.tripsWorker.getTrips(cardNumber)
            else emptyList()
        )
    } catch (_: Exception) {
        trips.k(emptyList())
    }
}
