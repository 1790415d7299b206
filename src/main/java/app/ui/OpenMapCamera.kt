package app.ui

import com.google.android.gms.maps.model.LatLngBounds
import ru.rustore.geo.Map
import ru.rustore.geo.data.LatLon
import ru.rustore.geo.data.MapLocation

/**
 * Centre of the current view, as a map location.
 */
val Map.currentPosition: MapLocation
    get() = getCenterCoordinates().let { MapLocation(it?.latitude, it?.longitude) }

/**
 * Current zoom; 0 while the map does not report one.
 */
val Map.currentZoom: Float
    get() = (getZoom() ?: 0.0).toFloat()

/**
 * Fits the camera to the bounds, with the given padding on every side for this move only. Null
 * bounds leave the camera as it is.
 */
fun Map.setCameraToBounds(bounds: LatLngBounds?, padding: Int) {
    if (bounds == null) return
    val p = padding.toDouble()
    setNextPadding(p, p, p, p)
    fitBounds(
        LatLon(bounds.northeast.latitude, bounds.southwest.longitude),
        LatLon(bounds.southwest.latitude, bounds.northeast.longitude),
        true
    )
}
