/*
 * Holds one map point: address, coordinates, status flag and integer feature ids; description may
 * be null.
 */
package ru.cyvezo.transport.api.models.map

data class MapTag(
    val name: String,
    val address: String,
    val description: String? = null,
    val lat: Double,
    val lng: Double,
    val status: Boolean,
    val features: List<Int>,
)
