/*
 * Ignores every map event, so in live-arrow mode map changes never move the compass arrow or
 * background through this handler.
 */
package ru.brisarex.geo.mapssdk.compass.handlers.map

import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.MapEvent

object LiveArrowMapHandler : MapCompassHandler() {

    override fun onEvent(event: MapEvent, delegate: CompassViewDelegate?, mapDelegate: MapViewDelegate?) = Unit
}
