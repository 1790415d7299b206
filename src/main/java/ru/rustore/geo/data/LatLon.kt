/*
 * Coordinate pair whose latitude and longitude are both optional and default to null.
 */
package ru.rustore.geo.data

public data class LatLon(
    val latitude: Double? = null,
    val longitude: Double? = null,
)
