/*
 * Base for the handlers that react to map events. Because it is sealed, every subclass must sit in
 * this package and module.
 */
package ru.brisarex.geo.mapssdk.compass.handlers.map

import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.compass.handlers.CompassHandler
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.MapEvent

sealed class MapCompassHandler : CompassHandler<MapEvent> {
    /**
     * Restated as abstract so each handler object must give its own reaction to a MapEvent.
     */
    abstract override fun onEvent(event: MapEvent, delegate: CompassViewDelegate?, mapDelegate: MapViewDelegate?)
}
