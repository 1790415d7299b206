/*
 * Gathers a map's groups, response features and response tags into three lists.
 */
package ru.cyvezo.transport.api.models.map

data class MapResponseItem(
    val groups: List<MapGroup>,
    val features: List<MapResponseFeature>,
    val tags: List<MapResponseTag>
)
