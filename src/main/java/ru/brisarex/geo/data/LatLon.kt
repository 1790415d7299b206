/*
 * Coordinate pair whose latitude and longitude stay null unless given.
 */
package ru.brisarex.geo.data

data class LatLon(
  val latitude: Double? = null,
  val longitude: Double? = null,
)
