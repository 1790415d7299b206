/*
 * Animates a MapFragment's camera to fit its stored bounds within the given width, height and
 * padding, notifying CameraZoomCallback2. A null map or bounds, or any thrown error, leaves the
 * camera unchanged.
 */
package app.ui

import com.google.android.gms.maps.CameraUpdateFactory

class MapCameraRunnable(
    private val fragment: MapFragment,
    private val width: Int,
    private val height: Int,
    private val padding: Int
) : Runnable {

    override fun run() {
        try {
            fragment.googleMap!!.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    fragment.bounds!!,
                    width,
                    height,
                    padding
                ), CameraZoomCallback2(fragment)
            )
        } catch (ignored: Exception) {
        }
    }

}
