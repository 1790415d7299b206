/*
 * Wraps an Android Bitmap as one kind of image source value.
 */
package ru.brisarex.geo.data

import android.graphics.Bitmap

class BitmapSrc(
  val bitmap: Bitmap,
) : ImageSrcValue
