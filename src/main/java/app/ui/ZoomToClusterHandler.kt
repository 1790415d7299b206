package app.ui

import prefs.Analytics
import ru.rustore.geo.data.MapLocation

class ZoomToClusterHandler(private val mapScreen: OpenMapFragment): (MapLocation) -> Unit {
    override fun invoke(mapLocation: MapLocation) {
        Analytics.AnalyticsLogger.log("OpenMap","Clusterlocatin = ${mapLocation}", false)
        // Zooms one level past the current zoom, centred on the cluster; this throws if the map's
        // zoom is null.
        mapScreen.map?.setCenterWithZoom(mapLocation,(mapScreen.map?.zoom!!+1).toFloat(), true)
    }
}
