/*
 * Wraps an Android Bitmap so it can be used as an image source value.
 */
package ru.rustore.geo.data

import android.graphics.Bitmap

public class BitmapSrc(
    public val bitmap: Bitmap
) : ImageSrcValue
