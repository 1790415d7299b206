/*
 * Immutable map event; only isUserInitiated and eventType are non-null, so consumers must
 * null-check the payload fields before use.
 */
package ru.rustore.geo.data

data class MapCommonEvent(
    val isUserInitiated: Boolean = false,
    val eventType: MapEventType = MapEventType.None,
    val zoom: Double? = null,
    val bearing: Double? = null,
    val coords: LatLon? = null,
    val bounds: MapBounds? = null,
    val markerId: String? = null,
    val uiCoords: ScreenLocation? = null,
    val scale: Double? = null,
)
