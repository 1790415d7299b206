/*
 * Animates the owner's map camera to the given position; when googleMap is null or the call
 * throws, nothing happens.
 */
package app.ui

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition

class MoveCameraCoroutine(val owner: MapFragment, val cameraPosition: CameraPosition) {
    fun run() {
        try {
            owner.googleMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        } catch (e: Exception) {

        }
    }
}
