/*
 * Camera settings: bearing, zoom and the four paddings are nullable and default to null, while
 * curve defaults to a new Standard.
 */
package ru.brisarex.geo.data

data class MapCameraOptions(
  val bearing: Float? = null,
  val zoom: Float? = null,
  val curve: CameraCurve = CameraCurve.Standard(),
  val paddingTop: Float? = null,
  val paddingBottom: Float? = null,
  val paddingStart: Float? = null,
  val paddingEnd: Float? = null,
)
