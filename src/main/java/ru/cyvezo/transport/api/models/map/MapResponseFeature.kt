/*
 * Same fields as MapFeature, but filter and display are stored as Int values.
 */
package ru.cyvezo.transport.api.models.map

data class MapResponseFeature(
    val id: Int,
    val group: Int,
    val name: String,
    val filter: Int,
    val display: Int
)
