/*
 * Replaces the map's cluster markers with the given items and then moves the camera. The camera
 * goes to the bounds of all items, to bounds saved earlier, or to a default position at 0,0 with
 * zoom 10. Clearing and adding are wrapped in exception-swallowing blocks, but the camera step
 * always runs on whatever clusterItems holds afterwards. TagLoadCoroutine only wraps this call as
 * a suspend lambda.
 */
package app.ui

import androidx.lifecycle.lifecycleScope
import app.map.ClusterMapItem
import app.prefs.Logging
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

fun loadTags(mapFragment: MapFragment, mapItems: List<ClusterMapItem>) {

        try {
            // A null googleMap throws here and is caught by the outer block, which skips all
            // clearing and adding.
            mapFragment.googleMap!!.clear()

            try {
                mapFragment.clusterItemBuffer.clear()

                mapFragment.selectedClusterItem = null

                mapFragment.clusterManager!!.clearItems()

                for (item in mapItems) {
                    // An item whose addItem throws is skipped without stopping the loop and is
                    // kept out of the buffer.
                    try {
                        mapFragment.clusterManager!!.addItem(item)
                        mapFragment.clusterItemBuffer.add(item)
                    } catch (_: Exception) {
                    }
                }
                // If mapItems is not an ArrayList, this cast throws, so clusterItems keeps its old
                // list and cluster() is not called.
                mapFragment.clusterItems = mapItems as ArrayList<ClusterMapItem>
                mapFragment.clusterManager!!.cluster()
            } catch (_: Exception) {
            }
        } catch (_: Exception) {
        }

        Logging.log("MOVE MAP CAMERA", "NOW", false)
        if (mapFragment.clusterItems.isNotEmpty()) {
            val builder = LatLngBounds.Builder()

            for (item in mapFragment.clusterItems) {
                // A null markerOptions throws here, and no block catches it.
                builder.include(item.markerOptions!!.position)
            }
            val bounds = builder.build()
            // Only the first computed bounds are stored, and later loads never overwrite them.
            if (mapFragment.bounds == null) {
                mapFragment.bounds = bounds
            }
            val width = mapFragment.resources.displayMetrics.widthPixels
            val height = (mapFragment.resources.displayMetrics.heightPixels)
            val screenWidth = width.toDouble()
            // For a 1080x2340 screen, computedHeight is round(2340*0.85) = 1989 and computedWidth
            // is (1080*0.15).toInt() = 162.
            val computedHeight = (height * 0.85f).roundToInt()
            val computedWidth = (screenWidth * 0.15).toInt()
            // When the activity is null, nothing is posted and the camera does not move.
            mapFragment.activity?.runOnUiThread(
                MapBoundsRunnable(mapFragment, bounds, width, computedHeight, computedWidth)
            )
        } else if (mapFragment.bounds != null) {
            val width = mapFragment.resources.displayMetrics.widthPixels
            val height = (mapFragment.resources.displayMetrics.heightPixels)
            val screenWidth = width.toDouble()
            val computedHeight = (height * 0.85f).roundToInt()
            val computedWidth = (screenWidth * 0.15).toInt()
            mapFragment.activity?.runOnUiThread(
                MapCameraRunnable(mapFragment, width, computedHeight, computedWidth)
            )
        } else {
            val cameraPosition = CameraPosition.Builder()
                .target(LatLng(0.0, 0.0))
                .zoom(10.0f)
                .build()
            mapFragment.lifecycleScope.launch(
                block = { MoveCameraCoroutine(mapFragment, cameraPosition).run() }
            )
        }
    }

/**
 * Coroutine body that loads the given cluster items onto the fragment's map.
 */
class TagLoadCoroutine(
    private val mapFragment: MapFragment,
    private val mapItems: List<ClusterMapItem>
) : suspend CoroutineScope.() -> Unit {
    /**
     * The receiver scope is unused, and the call only forwards to loadTags.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        loadTags(mapFragment, mapItems)
    }
}
