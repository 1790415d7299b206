/*
 * Computes compass azimuth in degrees from a gravity reading and a magnetometer reading through
 * SensorManager, and yields NaN when no rotation matrix can be built.
 */
package ru.brisarex.geo.mapssdk.utils

import android.hardware.SensorManager
import ru.brisarex.geo.data.GravityEvent
import ru.brisarex.geo.data.MagnetometerEvent

private const val RAD_TO_DEG = 57.295776f
const val NAN = Float.NaN

fun getAzimuth(
    magnetometerEvent: MagnetometerEvent,
    gravityEvent: GravityEvent
): Float {
    val rotationMatrix = FloatArray(9)
    val rotationAdj = FloatArray(9)
    val result = SensorManager.getRotationMatrix(
        rotationMatrix,
        rotationAdj,
        floatArrayOf(gravityEvent.x, gravityEvent.y, gravityEvent.z),
        floatArrayOf(magnetometerEvent.x, magnetometerEvent.y, magnetometerEvent.z)
    )

    // getRotationMatrix returns false when the readings cannot fix an orientation, such as in free
    // fall. orientation[0] is in radians from about -π to π, so the result spans about -180 to
    // 180.
    return if (result) {
        val orientation = FloatArray(3)
        SensorManager.getOrientation(rotationMatrix, orientation)
        orientation[0] * RAD_TO_DEG
    } else {
        Float.NaN
    }
}

fun getNegativeAzimuth(
    magnetometerEvent: MagnetometerEvent,
    gravityEvent: GravityEvent
) = -getAzimuth(magnetometerEvent, gravityEvent)
