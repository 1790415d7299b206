/*
 * After a camera animation finishes, snaps the map's zoom back down to the owner's default zoom if
 * it ended above it; cancellation does nothing.
 */
package app.ui

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap

class CameraZoomCallback(private val owner: MapFragment) : GoogleMap.CancelableCallback {
    override fun onFinish() {
        if (owner.googleMap!!.cameraPosition.zoom > owner.defaultZoom) {
            owner.googleMap!!.moveCamera(CameraUpdateFactory.zoomTo(owner.defaultZoom))
        }
    }

    override fun onCancel() {}

}
