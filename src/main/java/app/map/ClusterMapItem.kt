package app.map

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterItem
import ru.cyvezo.transport.api.models.map.MapTag

/**
 * One service point on the clustered map. The marker options are built once from the tag and
 * are what the renderer draws for this item.
 */
class ClusterMapItem(val tag: MapTag) : ClusterItem {
    val markerOptions: MarkerOptions = MarkerOptions()
        .position(LatLng(tag.lat, tag.lng))
        .title(tag.name)
        .snippet(tag.address)
        .icon(BitmapDescriptorFactory.defaultMarker())

    override fun getPosition(): LatLng = markerOptions.position

    override fun getTitle(): String? = tag.name

    override fun getSnippet(): String? = tag.address

    override fun getZIndex(): Float? = null
}
