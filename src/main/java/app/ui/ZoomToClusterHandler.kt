/*
 * Logs a tapped cluster's location and recenters the fragment's map on it one zoom level closer;
 * if map is null, the map is not moved.
 */
package app.ui

import app.prefs.Logging
import ru.rustore.geo.data.MapLocation

class ZoomToClusterHandler(private val mapScreen: OpenMapFragment): (MapLocation) -> Unit {
    override fun invoke(mapLocation: MapLocation) {
        Logging.log("OpenMap","Clusterlocatin = ${mapLocation}", false)
        mapScreen.map?.setCenterWithZoom(mapLocation,(mapScreen.map?.getZoom()!!+1).toFloat(), true)
    }
}
