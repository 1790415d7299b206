/*
 * Bundles the map's initial settings: center coordinates, zoom 15, main style, free-arrow compass
 * mode, default logo placement and initial map mode.
 */
package ru.brisarex.geo.mapssdk

import ru.brisarex.geo.data.CompassLocationMode
import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.data.MapMode
import ru.brisarex.geo.data.MapStyle

data class MapStartOptions(
    val center: LatLon = LatLon(55.7505, 37.6165),
    val zoomLevel: Float = 15.0f,
    val style: MapStyle = MapStyle.Main,
    val compassLocationMode: CompassLocationMode = CompassLocationMode.FreeArrow,
    val logoConfig: LogoConfig = LogoConfig(),
    val mapsMode: MapMode = MapMode.Initial
)
