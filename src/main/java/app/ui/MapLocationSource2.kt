/*
 * Location source for a map that, when activated with a listener, passes it one snapshot of the
 * fragment's current view model location; it sends no later updates, and deactivate does nothing.
 */
package app.ui

import ru.rustore.geo.data.LocationSource
import ru.rustore.geo.data.MapError
import ru.rustore.geo.data.MapLocation

class MapLocationSource2(private val viewModelHolder: OpenMapFragment) : LocationSource {
    override fun activate(
        listener: (
            (MapLocation) -> Unit
        )
    ) {
        // Each field is read from location.value on its own, so with no location set every value
        // passed is null.
        listener.invoke(
            MapLocation(
                latitude = viewModelHolder.mapViewModel.location.value?.latitude,
                longitude = viewModelHolder.mapViewModel.location.value?.longitude,
                speed = viewModelHolder.mapViewModel.location.value?.speed,
                bearing = viewModelHolder.mapViewModel.location.value?.bearing,
                accuracy = viewModelHolder.mapViewModel.location.value?.accuracy,
                altitude = viewModelHolder.mapViewModel.location.value?.altitude
            )
        )
    }

    override fun activate() {
        TODO()
    }

    override fun deactivate() {
    }

    override fun setMapErrorListener(onMapError: (MapError) -> Unit) {
        TODO()
    }
}
