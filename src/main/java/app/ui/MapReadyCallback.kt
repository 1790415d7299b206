/*
 * Sets up a Google map once it is ready and wires it into the map fragment. It stores the map,
 * enables the my-location layer when permitted and moves the built-in location button and compass,
 * then creates a clustering manager with a custom renderer and routes marker, camera, cluster and
 * map-click events to MapEventListener instances told apart by a number. It may then reveal the
 * list view and finally starts the city-change coroutine in the fragment's scope.
 */
package app.ui

import android.content.pm.PackageManager
import android.view.View.VISIBLE
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.maps.android.clustering.ClusterManager
import app.map.MapClusterRenderer
import app.coroutines.CoroutineUtils
import app.prefs.Logging
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.BaseActivity

class MapReadyCallback(private val fragment: MapFragment): OnMapReadyCallback {
    override fun onMapReady(map: GoogleMap) {
        fragment.googleMap = map

        // A location permission must already be granted; otherwise the my-location layer and
        // control repositioning are skipped entirely.
        if (ContextCompat.checkSelfPermission(App.AppState.context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(App.AppState.context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            fragment.googleMap!!.isMyLocationEnabled = true

            // True only when both controls were found and moved; requireView throws rather than
            // returning null, so a missing view ends in the catch and the else branch covers just
            // a null mapFragment.
            val isUiCorrect: Boolean =
                try {
                    Logging.logger.log("MAP", "start move button", false)
                    if (fragment.mapFragment?.requireView() != null) {
                        Logging.logger.log("MAP", "view not null", false)
                        // The built-in controls are located by view tag, not by id.
                        fragment.myLocationButtonView =
                            fragment.mapFragment!!.requireView().findViewWithTag("GoogleMapMyLocationButton")

                        // Pins the location button to the bottom-right (or end) corner with 10dp
                        // margins, converted to pixels by dp.
                        val buttonRP = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)

                        buttonRP.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE)
                        buttonRP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                        buttonRP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                        buttonRP.bottomMargin = app.util.AppHelpers.dp(10)
                        buttonRP.rightMargin = app.util.AppHelpers.dp(10)
                        buttonRP.marginEnd = app.util.AppHelpers.dp(10)

                        fragment.myLocationButtonView.layoutParams = buttonRP

                        fragment.myCompassView =
                            fragment.mapFragment!!.requireView().findViewWithTag("GoogleMapCompass")

                        // The size is in raw pixels; aligning both left and right to the button
                        // makes the compass match the button's width, and ABOVE stacks it 10dp
                        // over the button.
                        val compassRP = RelativeLayout.LayoutParams(50, 50)

                        compassRP.addRule(RelativeLayout.ALIGN_RIGHT, fragment.myLocationButtonView.id)
                        compassRP.addRule(RelativeLayout.ALIGN_LEFT, fragment.myLocationButtonView.id)
                        compassRP.addRule(RelativeLayout.ABOVE, fragment.myLocationButtonView.id)
                        compassRP.bottomMargin = app.util.AppHelpers.dp(10)

                        fragment.myCompassView.layoutParams = compassRP
                        true
                    } else false
                } catch (e: Exception) {
                    Logging.logger.log("MAP", "move button exception", false)
                    false
                }

            // If the controls could not be placed, both are turned off rather than left at their
            // default positions.
            if (!isUiCorrect) {
                fragment.googleMap!!.uiSettings.isMyLocationButtonEnabled = false
                fragment.googleMap!!.uiSettings.isCompassEnabled = false
            }
        }

        // The manager must exist before the renderer, which receives it, and the renderer is then
        // installed on it; marker clicks go to the manager so it can dispatch to its cluster and
        // item listeners.
        fragment.clusterManager = ClusterManager(App.AppState.context, fragment.googleMap)
        fragment.clusterRenderer = MapClusterRenderer(App.AppState.context, fragment.googleMap!!, fragment.clusterManager!!)

        fragment.clusterManager!!.renderer = fragment.clusterRenderer

        fragment.googleMap!!.setOnMarkerClickListener(fragment.clusterManager)
        fragment.googleMap!!.setOnCameraChangeListener(MapEventListener(
            fragment,
            5
        ))
        fragment.clusterManager!!.setOnClusterItemClickListener(
            MapEventListener(
                fragment,
                6
            )
        )
        fragment.clusterManager!!.setOnClusterClickListener(
            MapEventListener(fragment, 7)
        )

        fragment.googleMap!!.setOnMapClickListener(
            MapEventListener(
                fragment,
                8
            )
        )

        // The host activity must be a BaseActivity; the availability check itself is static
        if (!App.isFlagB || !(fragment.requireActivity() as BaseActivity).let { BaseActivity.isGooglePlayAvailable }) {
            Logging.logger.log("MAP_FRAGMENT", "SHOW LIST START", false)
            // Only a list that is still hidden is refreshed with the current location and
            // revealed, so a list that is already visible is not updated again.
            if (fragment.listView.visibility != VISIBLE) {
                fragment.adapter.updateLocation(fragment.location)

                fragment.listView.visibility = VISIBLE
                fragment.listTopHolder.visibility = VISIBLE
            }
        }

        // Runs last, after the map, clusters and listeners are in place.
        CoroutineUtils.launch(app.util.AppHelpers.scope(fragment)) { ChangeCityCoroutine(fragment)() }
    }

}
