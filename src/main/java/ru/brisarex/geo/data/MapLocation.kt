/*
 * Holds one location reading in which any field may be absent.
 */
package ru.brisarex.geo.data

data class MapLocation(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val speed: Float? = null,
    val bearing: Float? = null,
    val accuracy: Float? = null,
    val altitude: Double? = null
) {
    companion object {
        /**
         * Shared instance with every field null, and it equals any MapLocation() by value.
         */
        val EMPTY = MapLocation()
    }
}
