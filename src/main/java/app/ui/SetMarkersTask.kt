/*
 * Replaces the map's markers with one cluster holding every given marker, then centres the map on
 * the bounds of their coordinates. The fragment's map is read again before each map call and
 * skipped when null; any exception, such as a null coordinate, ends the run without a report.
 */
package app.ui

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import ru.rustore.geo.Map
import ru.rustore.geo.data.Cluster
import ru.rustore.geo.data.MapLocation
import ru.rustore.geo.data.MarkerEntity

class SetMarkersTask(
    private val fragment: OpenMapFragment,
    private val markers: List<MarkerEntity>
) {
    fun run() {
        try {
            val map = fragment.map
            map?.removeAllMarkers()
            val map2 = fragment.map
            // The old cluster is removed under the same id the new one gets, so repeated runs keep
            // just one cluster.
            map2?.removeCluster("123456")
            val markerList = markers
            val newCluster = Cluster("123456", markerList, 100)
            val map3 = fragment.map
            map3?.addCluster(newCluster)
            val builder = LatLngBounds.Builder()
            var markerIndex = 0
            while (markerIndex < markers.size) {
                val lat = markers[markerIndex].coordinates.latitude!!
                val lng = markers[markerIndex].coordinates.longitude!!
                builder.include(LatLng(lat, lng))
                markerIndex += 1
            }
            // With an empty list no point was included and build() throws, so the markers stay
            // cleared but the map is not re-centred.
            val bounds = builder.build()
            // Only the first computed bounds are kept for centring the map
            if (fragment.bounds == null) {
                fragment.bounds = bounds
            }
            val map4: Map? = fragment.map
            if (map4 != null) {
                map4.setCenterWithZoom(
                    MapLocation(fragment.bounds!!.center.latitude, fragment.bounds!!.center.longitude),
                    9.0f,
                    false
                )
            }
        } catch (ex: Exception) {
        }
    }
}
