/*
 * Holds one three-axis magnetometer reading; EMPTY is a shared all-zero instance.
 */
package ru.brisarex.geo.data

class MagnetometerEvent(
  x: Float,
  y: Float,
  z: Float,
) : Vector3(x, y, z) {
  companion object {
    val EMPTY: MagnetometerEvent = MagnetometerEvent(0f, 0f, 0f)
  }
}
