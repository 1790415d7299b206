/*
 * Location snapshot whose fields all default to null; EMPTY is the single shared all-null
 * instance.
 */
package ru.rustore.geo.data

data class MapLocation(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val speed: Float? = null,
    val bearing: Float? = null,
    val accuracy: Float? = null,
    val altitude: Double? = null,
    val zoom: Double? = null,
) {

    companion object {
        val EMPTY = MapLocation()
    }
}
