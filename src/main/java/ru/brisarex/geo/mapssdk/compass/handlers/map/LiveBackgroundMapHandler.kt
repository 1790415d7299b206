/*
 * Turns the compass background against the map bearing on each rotate event and ignores every
 * other kind of map event.
 */
package ru.brisarex.geo.mapssdk.compass.handlers.map

import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.MapEvent
import ru.brisarex.geo.mapssdk.map.event.RotateEvent

object LiveBackgroundMapHandler : MapCompassHandler() {

    override fun onEvent(event: MapEvent, delegate: CompassViewDelegate?, mapDelegate: MapViewDelegate?) {
        // Negating the bearing counter-rotates the background; a map bearing of 30.0 becomes -30f.
        // A null delegate makes the call a no-op.
        when(event) {
            is RotateEvent -> delegate?.rotateBackground(-event.bearing.toFloat())
            else -> Unit
        }
    }
}
