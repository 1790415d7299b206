/*
 * Wraps one MapResponseItem under the field map, which here cannot be null.
 */
package ru.cyvezo.transport.api.models.map

data class MapResponseData(
    val map: MapResponseItem
)
