/*
 * Holds one map event as a single record, and fields that an event does not carry stay null.
 */
package ru.brisarex.geo.data

/**
 * With all defaults, isUserInitiated is false and eventType is None.
 */
data class MapCommonEvent(
    val isUserInitiated: Boolean = false,
    val eventType: MapEventType = MapEventType.None,
    val zoom: Double? = null,
    val bearing: Double? = null,
    val coords: LatLon? = null,
    val bounds: MapBounds? = null,
    val markerId: String? = null,
    val uiCoords: ScreenLocation? = null,
    val scale: Double? = null
)
