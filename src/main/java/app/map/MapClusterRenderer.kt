/*
 * Draws each single service point on the clustered map by copying the icon, title and snippet from
 * its ClusterMapItem's prebuilt marker options onto the options the library is about to use for
 * that marker.
 */
package app.map

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

/**
 * Draws each single service point with the marker options its item carries.
 */
class MapClusterRenderer(
    context: Context,
    map: GoogleMap,
    clusterManager: ClusterManager<ClusterMapItem>
) : DefaultClusterRenderer<ClusterMapItem>(context, map, clusterManager) {

    override fun onBeforeClusterItemRendered(item: ClusterMapItem, markerOptions: MarkerOptions) {
        // The library's options object is changed in place, since the chained setters return the
        // same instance.
        markerOptions
            .icon(item.markerOptions.icon)
            .title(item.markerOptions.title)
            .snippet(item.markerOptions.snippet)
    }
}
