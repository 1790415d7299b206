package ru.brisarex.geo.mapssdk.map.event

import ru.brisarex.geo.data.MapBounds

/**
 * Событие завершения масштабироавния карты
 */
class MapZoomEndEvent(
    animated: Boolean,
    zoom: Double,
    bearing: Double,
    tilt: Double,
    mapBounds: MapBounds
) : MapBoundsEvent(animated, zoom, bearing, tilt, mapBounds)
