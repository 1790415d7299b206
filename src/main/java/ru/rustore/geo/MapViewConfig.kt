/*
 * Holds map view settings (key, starting center, zoom, style, compass mode) with defaults; DEFAULT
 * is one shared instance built entirely from them.
 */
package ru.rustore.geo

import ru.rustore.geo.data.CompassLocationMode
import ru.rustore.geo.data.MapLocation
import ru.rustore.geo.data.MapStyle

/**
 * Being a data class, callers can derive variants like DEFAULT.copy(zoomLevel = 12f), keeping
 * every other default.
 */
data class MapViewConfig(
    val apiKey: String = "",
    val center: MapLocation = MapLocation(latitude = 55.755864, longitude = 37.617698),
    val zoomLevel: Float = 15f,
    val style: MapStyle = MapStyle.Main,
    val compassLocationMode: CompassLocationMode = CompassLocationMode.FreeArrow,
) { companion object { val DEFAULT = MapViewConfig() } }
