/*
 * Keeps the map from ending a camera animation zoomed in past the target's defaultZoom by snapping
 * the camera back to that zoom once the animation finishes.
 */
package app.ui

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap

class CameraZoomCallback2(target: MapFragment) : GoogleMap.CancelableCallback {
    val target: MapFragment = target;

    override fun onCancel() {
    }

    override fun onFinish() {
        // If googleMap or its camera position is null, the !! on the zoom throws.
        if ((this@CameraZoomCallback2.target.googleMap?.getCameraPosition()?.zoom)!! > this.target.defaultZoom) {
            val googleMap = this@CameraZoomCallback2.target.googleMap
            googleMap!!.moveCamera(CameraUpdateFactory.zoomTo(this@CameraZoomCallback2.target.defaultZoom))
        }
    }
}
