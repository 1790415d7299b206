/*
 * Holds one three-axis gravity reading; EMPTY is a shared all-zero instance.
 */
package ru.brisarex.geo.data

class GravityEvent(
  x: Float,
  y: Float,
  z: Float,
) : Vector3(x, y, z) {
  companion object {
    val EMPTY: GravityEvent = GravityEvent(0f, 0f, 0f)
  }
}
