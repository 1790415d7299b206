/*
 * Describes a tag by name, address, lat/lng, Int status and Int features list; description
 * defaults to null.
 */
package ru.cyvezo.transport.api.models.map

data class MapResponseTag(
    val name: String,
    val address: String,
    val description: String? = null,
    val lat: Double,
    val lng: Double,
    val status: Int,
    val features: List<Int>
)
