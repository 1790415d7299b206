/*
 * Animates the owner's map camera so the bounds fit a width-by-height area inset by padding.
 */
package app.ui

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLngBounds

class MapBoundsRunnable(
    private val owner: MapFragment,
    private val bounds: LatLngBounds,
    private val width: Int,
    private val height: Int,
    private val padding: Int
) : Runnable {
    override fun run() {
        // Requires googleMap to be set already, since the non-null assertion throws otherwise; the
        // callback learns when the animation finishes or is cancelled.
        owner.googleMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding), CameraZoomCallback(owner))
    }
}
