/*
 * Routes a click to one of several map-screen actions, chosen by the zone index fixed when the
 * listener is built. Indices 0 and 1 call the fragment's list/map toggle, 2 opens or closes the
 * drawer, and 3 and 4 show the city selector. Any other index sets a fresh location source and
 * centers the map on the view model's current location.
 */
package app.ui

import android.view.View
import ru.rustore.geo.data.MapLocation

class CameraButtonClickListener(private val fragment: OpenMapFragment, private val zoneIndex: Int) : View.OnClickListener {

        override fun onClick(v: View) {
            when (zoneIndex) {
                0 -> {
                    fragment.toggleListMapView()
                }
                1 -> {
                    fragment.toggleListMapView()
                }
                2 -> {
                    val drawer = fragment.drawer
                    // When the drawer is null, neither branch acts, because open is only reached
                    // through a safe call.
                    if (drawer != null && drawer.isOpen()) {
                        drawer.close()
                    } else {
                        drawer?.open()
                    }
                }
                3 -> {
                    fragment.showCitySelector()
                }
                4 -> {
                    fragment.showCitySelector()
                }
                else -> {
                    // This branch takes every index outside 0..4, negatives included. If
                    // location.value is null, each coordinate becomes null and MapLocation
                    // receives six nulls, with zoom 15.5.
                    fragment.map?.setLocationSource(MapLocationSource2(fragment))
                    fragment.map?.setCenterWithZoom(
                        MapLocation(
                            fragment.mapViewModel.location.value?.latitude,
                            fragment.mapViewModel.location.value?.longitude,
                            fragment.mapViewModel.location.value?.speed,
                            fragment.mapViewModel.location.value?.bearing,
                            fragment.mapViewModel.location.value?.accuracy,
                            fragment.mapViewModel.location.value?.altitude
                        ), 15.5f, true
                    )
                }
            }
        }
    }
