/*
 * Marker keyed by id; each instance gets its own default Center alignment.
 */
package ru.rustore.geo.data

data class MarkerEntity(
    val id: String,
    val coordinates: MapLocation,
    val imageSrc: ImageSrcValue,
    val alignment: ImageAlignment = ImageAlignment.Center()
)
