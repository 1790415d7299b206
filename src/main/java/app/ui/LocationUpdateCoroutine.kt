package app.ui

import androidx.appcompat.widget.d_2
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.fragment.LocationFragmentViewModel
import kotlin.coroutines.coroutineContext

class LocationUpdateCoroutine(
    val viewModel: LocationFragmentViewModel
) {
    suspend operator fun invoke() {
        try {
            // The region, group and city are copied from the session before loading so that both
            // updates use the same values.
            viewModel.region = SessionStore.region
            viewModel.regionGroup = SessionStore.regionGroup
            viewModel.cityId = SessionStore.getCity()
            // reset location LiveData
            viewModel.locationName.setValue("")
            viewModel.locationId.setValue(-1)
            viewModel.stopName.setValue("")
            viewModel.stopId.setValue(-1)
            viewModel.loading.setValue(true)
            viewModel.updateRegionData()
            // The location is only refreshed when the feature flag is on, and the region data is
            // refreshed either way.
            if (FeatureFlags.isMapsEnabled()) {
                viewModel.updateLocation()
            }
            viewModel.loading.setValue(false)
        } catch (e: Exception) {
            // If the coroutine was cancelled, the error and loading state are left alone.
            if (coroutineContext.isActive) {
                viewModel.loading.setValue(false)
                d_2.o(e, true, viewModel.error)
            }
        }
    }
}
