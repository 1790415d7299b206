/*
 * Reloads the location screen: copies region, region group and city from SessionStore into the
 * view model, clears the map, city and region selections, then loads regions and, when maps are
 * enabled, maps, keeping isLoading true meanwhile. Failures clear isLoading and post to error only
 * while the coroutine is active.
 */
package app.ui

import app.util.ViewModelHelpers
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
            viewModel.regionId = SessionStore.region
            viewModel.settingsVersion = SessionStore.regionGroup
            viewModel.configFlag = SessionStore.getCity()
            // reset location LiveData
            viewModel.mapName.setValue("")
            // -1 is the cleared value for both the city and the region id.
            viewModel.selectedCityId.setValue(-1)
            viewModel.regionName.setValue("")
            viewModel.selectedRegionId.setValue(-1)
            viewModel.isLoading.setValue(true)
            viewModel.loadRegions()
            if (FeatureFlags.isMapsEnabled()) {
                viewModel.loadMaps()
            }
            viewModel.isLoading.setValue(false)
        } catch (e: Exception) {
            if (coroutineContext.isActive) {
                viewModel.isLoading.setValue(false)
                ViewModelHelpers.postError(e, true, viewModel.error)
            }
        }
    }
}
