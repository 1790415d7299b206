/*
 * Adapts the map view model's location LiveData to the map library's LocationSource interface.
 */
package app.ui

import ru.rustore.geo.data.LocationSource
import ru.rustore.geo.data.MapError
import ru.rustore.geo.data.MapLocation

class MapLocationSource(
	val mapFragment: OpenMapFragment
): LocationSource {
	override fun activate() {
		TODO()
	}
	
	override fun setMapErrorListener(onMapError: (MapError) -> Unit) {
		TODO()
	}
	
	override fun activate(listener: (MapLocation) -> Unit) {
		// Reports one snapshot read at call time; every field is null when the LiveData holds no
		// value.
		val location = mapFragment.mapViewModel.location;
		
		listener.invoke(
			MapLocation(
				latitude = location.value?.latitude,
				longitude = location.value?.longitude,
				
				speed = location.value?.speed,
				bearing = location.value?.bearing,
				
				accuracy = location.value?.accuracy,
				altitude = location.value?.altitude
			)
		)
	}
	
	override fun deactivate() {
	
	}
	
}
