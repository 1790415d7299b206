/*
 * Bundles a map's id, name and updated string with its groups, features and tags.
 */
package ru.cyvezo.transport.api.models.map

data class MapItem(
    val id: Int,
    val name: String,
    val groups: List<MapGroup>,
    val features: List<MapFeature>,
    val tags: List<MapTag>,
    val updated: String
)
