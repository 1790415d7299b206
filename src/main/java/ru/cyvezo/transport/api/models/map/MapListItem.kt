/*
 * Carries a map's id, name and updated string, without MapItem's groups, features or tags.
 */
package ru.cyvezo.transport.api.models.map

data class MapListItem(
    val id: Int,
    val name: String,
    val updated: String
)
