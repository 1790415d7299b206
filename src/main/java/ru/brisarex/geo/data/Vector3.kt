package ru.brisarex.geo.data

/**
 * A sensor reading of three axes. Readings are equal when x, y and z are, whatever the sensor kind,
 * so a sensor's EMPTY matches Vector3.EMPTY.
 */
open class Vector3(
  val x: Float,
  val y: Float,
  val z: Float,
) {
  override fun equals(other: Any?): Boolean =
    other is Vector3 && x == other.x && y == other.y && z == other.z

  // Adding 0f turns -0f into 0f, matching equals, which treats the two zeros as the same.
  override fun hashCode(): Int = ((x + 0f).hashCode() * 31 + (y + 0f).hashCode()) * 31 + (z + 0f).hashCode()

  override fun toString(): String = "Vector3(x=$x, y=$y, z=$z)"

  companion object {
    val EMPTY: Vector3 = Vector3(0f, 0f, 0f)
  }
}
