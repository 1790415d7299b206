/*
 * Holds a marker's id, width, height, image alignment and bitmap as plain data.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import android.graphics.Bitmap
import ru.brisarex.geo.data.ImageAlignment

data class MapMarker(
  val id: String,
  val width: Int,
  val height: Int,
  val alignment: ImageAlignment,
  val image: Bitmap
)
