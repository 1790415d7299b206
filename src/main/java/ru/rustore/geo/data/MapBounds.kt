/*
 * Area given by southwest and northeast corners, each defaulting to a LatLon with null
 * coordinates.
 */
package ru.rustore.geo.data

public data class MapBounds(
    val southwest: LatLon = LatLon(),
    val northeast: LatLon = LatLon(),
)
