/*
 * Ignores every sensor reading, so paired mode gets no compass movement from sensor data through
 * this handler.
 */
package ru.brisarex.geo.mapssdk.compass.handlers.sensor

import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.map.MapViewDelegate

object PairedSensorHandler : SensorHandler() {

    override fun onEvent(event: Vector3, delegate: CompassViewDelegate?, mapDelegate: MapViewDelegate?) = Unit
}
