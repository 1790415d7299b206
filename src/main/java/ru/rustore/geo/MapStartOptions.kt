package ru.rustore.geo

import ru.rustore.geo.data.CompassLocationMode
import ru.rustore.geo.data.LatLon
import ru.rustore.geo.data.MapMode
import ru.rustore.geo.data.MapStyle

/**
 * Start options of the public API; converted to the common options by toCommonMapStartOptions.
 */
data class MapStartOptions(
    val initialCoordinates: LatLon = LatLon(55.7505, 37.6165),
    val initialZoom: Float = 15.0f,
    val mapsStyle: MapStyle = MapStyle.Main,
    val compassLocationMode: CompassLocationMode = CompassLocationMode.FreeArrow,
    val mapsMode: MapMode = MapMode.Initial,
)
