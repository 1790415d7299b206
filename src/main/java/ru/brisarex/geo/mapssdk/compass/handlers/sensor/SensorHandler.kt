/*
 * Base for the handlers that take Vector3 sensor readings. Because it is sealed, every subclass
 * must sit in this package and module.
 */
package ru.brisarex.geo.mapssdk.compass.handlers.sensor

import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.compass.handlers.CompassHandler
import ru.brisarex.geo.mapssdk.map.MapViewDelegate

sealed class SensorHandler : CompassHandler<Vector3> {
    abstract override fun onEvent(event: Vector3, delegate: CompassViewDelegate?, mapDelegate: MapViewDelegate?)
}
