/*
 * Mirrors MapResponseFeature, but holds filter and display as Booleans, not Ints.
 */
package ru.cyvezo.transport.api.models.map

data class MapFeature(
    val id: Int,
    val group: Int,
    val name: String,
    val filter: Boolean,
    val display: Boolean
)
