/*
 * Keeps the latest magnetometer and gravity readings. Once both are present, it turns the compass
 * arrow by the negative azimuth worked out from them. The readings are fields of a singleton
 * object, so they last across calls and are shared by every caller of this handler.
 */
package ru.brisarex.geo.mapssdk.compass.handlers.sensor

import ru.brisarex.geo.data.GravityEvent
import ru.brisarex.geo.data.MagnetometerEvent
import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.utils.getNegativeAzimuth

object LiveArrowSensorHandler : SensorHandler() {

    /**
     * Starts as EMPTY, so the arrow stays still until a real reading of each kind has arrived.
     */
    private var gravityEvent = GravityEvent.EMPTY
    private var magnetometerEvent = MagnetometerEvent.EMPTY

    override fun onEvent(event: Vector3, delegate: CompassViewDelegate?, mapDelegate: MapViewDelegate?) {
        when {
            // EMPTY readings are never stored, so they cannot wipe out a reading already held.
            event is MagnetometerEvent && event != MagnetometerEvent.EMPTY -> magnetometerEvent = event
            event is GravityEvent && event != MagnetometerEvent.EMPTY -> gravityEvent = event
        }
        if (magnetometerEvent != MagnetometerEvent.EMPTY && gravityEvent != GravityEvent.EMPTY) {
            val bearing = getNegativeAzimuth(magnetometerEvent, gravityEvent)
            // A NaN result is dropped and the arrow keeps its last angle.
            if (!bearing.isNaN()) delegate?.rotateArrow(bearing)
        }
    }
}
