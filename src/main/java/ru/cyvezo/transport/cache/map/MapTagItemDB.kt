/*
 * Holds one tag with address, description, coordinates and a status flag; tid defaults to 0.
 */
package ru.cyvezo.transport.cache.map

data class MapTagItemDB(
    val name: String,
    val address: String,
    val description: String,
    val lat: Double,
    val lng: Double,
    val status: Boolean,
    val mid: Long,
    val tid: Long = 0
)
