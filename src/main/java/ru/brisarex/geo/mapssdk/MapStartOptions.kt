package ru.brisarex.geo.mapssdk

import ru.brisarex.geo.data.CompassLocationMode
import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.data.MapStyle

/**
 * LatLon receives 37.6165 first and 55.7505 second; check the constructor's parameter order before
 * changing this default.
 */
data class MapStartOptions(
    val center: LatLon = LatLon(37.6165, 55.7505),
    val zoomLevel: Float = 15.0f,
    val style: MapStyle = MapStyle.Main,
    val compassLocationMode: CompassLocationMode = CompassLocationMode.FreeArrow,
    val logoConfig: LogoConfig = LogoConfig()
)
