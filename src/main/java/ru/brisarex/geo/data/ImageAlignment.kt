/*
 * Names each image alignment by a string value plus offsets; only Center can set offsets, and
 * every other alignment is a singleton with zero offsets.
 */
package ru.brisarex.geo.data

sealed class ImageAlignment(
  val value: String,
  val _offsetX: Int = 0,
  val _offsetY: Int = 0,
) {

  /**
   * Center passes its own offsets up, so _offsetX equals offsetX; equality compares both offsets.
   */
  data class Center(val offsetX: Int = 0, val offsetY: Int = 0) :
    ImageAlignment("center", offsetX, offsetY)

  object Top : ImageAlignment("top")
  object Bottom : ImageAlignment("bottom")

  object Right : ImageAlignment("right")
  object Left : ImageAlignment("left")

  object BottomLeft : ImageAlignment("bottomLeft")
  object BottomRight : ImageAlignment("bottomRight")

  object TopLeft : ImageAlignment("topLeft")
  object TopRight : ImageAlignment("topRight")
}
