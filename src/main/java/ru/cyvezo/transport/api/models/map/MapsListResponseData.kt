/*
 * Wraps a non-null list of map items, unlike the nullable response list.
 */
package ru.cyvezo.transport.api.models.map

data class MapsListResponseData(
    val mapsList: List<MapListItem>
)
