/*
 * Groups marker entities under an id and radius, with optional colour strings.
 */
package ru.brisarex.geo.data

data class Cluster(
  val id: String,
  val markers: List<MarkerEntity>,
  val radius: Int,
  val textColor: String? = null,
  val backgroundColor: String? = null,
)
