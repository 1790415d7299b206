/*
 * Describes one marker by id, location, image source and alignment, with ImageAlignment.Center()
 * as the default alignment.
 */
package ru.brisarex.geo.data

data class MarkerEntity(
    val id: String,
    val coordinates: MapLocation,
    val imageSrc: ImageSrcValue,
    val alignment: ImageAlignment = ImageAlignment.Center()
)
