/*
 * Picks the map nearest to a user location and selects it on a RegionMapViewModel, raising the
 * model's loading flag while it works. Each map becomes a map item in the app language, then a
 * LatLng, and is compared with Location.distanceTo. Failures are reported through the model's
 * errorState.
 */
package app.ui

import android.location.Location
import app.util.AppHelpers
import app.util.ViewModelHelpers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.fragment.RegionMapViewModel

class SelectMapCoroutine(
    val model: RegionMapViewModel,
    val userLocation: Location
) {
    // Selects the map whose position is nearest to the user's location.
    suspend fun invoke(scope: CoroutineScope) {
        model.loading.value = true
        try {
            val maps = model.maps.value
            when {
                // With no maps loaded, city 0 is selected instead.
                maps == null || maps.isEmpty() -> model.selectCity(0)
                maps.size >= 1 -> {
                    // The first map is the starting candidate, so the loop below begins at index
                    // 1.
                    var nearestMap = model.cityExport.getMap().getMapItem(maps[0], AppHelpers.appLanguage())
                    // One Location object is reused for every candidate; only its coordinates are
                    // rewritten.
                    val mapLocation = Location("selected")
                    val mapLatLng = model.cityExport.getMap().toLatLng(nearestMap)
                    mapLocation.latitude = mapLatLng.latitude
                    mapLocation.longitude = mapLatLng.longitude

                    var distance = userLocation.distanceTo(mapLocation)
                    val size = model.maps.value!!.size
                    for (i in 1 until size) {
                        val map = model.maps.value!![i]
                        val mapItem = model.cityExport.getMap().getMapItem(map, AppHelpers.appLanguage())
                        val location = model.cityExport.getMap().toLatLng(mapItem)
                        mapLocation.latitude = location.latitude
                        mapLocation.longitude = location.longitude
                        val currentDist = userLocation.distanceTo(mapLocation)
                        // Strict comparison keeps the earlier map when two distances are equal.
                        if (currentDist < distance) {
                            nearestMap = mapItem
                            distance = currentDist
                        }
                    }
                    model.selectCity(nearestMap.id)
                }
            }
        } catch (e: Exception) {
            // Cancellation also arrives as an exception; checking isActive skips error reporting
            // once the scope is cancelled.
            if (scope.coroutineContext.isActive) {
                ViewModelHelpers.postError(e, true, model.errorState)
            }
        }
        // Cleared after the try, so it resets both after a successful selection and after a caught
        // Exception.
        model.loading.value = false
    }
}
