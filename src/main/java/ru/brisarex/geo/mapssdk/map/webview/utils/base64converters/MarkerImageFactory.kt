/*
 * Produces MapMarker values whose width and height are the bitmap's pixel size converted to dp.
 * Drawable resources are first rendered to a bitmap.
 */
package ru.brisarex.geo.mapssdk.map.webview.utils.base64converters

import android.content.res.Resources
import android.graphics.Bitmap
import android.content.Context
import androidx.core.graphics.drawable.toBitmap
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import ru.brisarex.geo.data.ImageAlignment
import ru.brisarex.geo.mapssdk.map.webview.js.MapMarker

internal object MarkerImageFactory {

    fun fromResource(context: Context, @DrawableRes resId: Int, id: String, alignment: ImageAlignment): MapMarker {
        // The drawable is loaded through an AppCompatImageView, then toBitmap draws it at its
        // intrinsic size.
        val imageView = AppCompatImageView(context).apply {
            setImageResource(resId)
        }
        val bitmap: Bitmap = imageView.drawable.toBitmap()

        return fromBitmap(bitmap, id, alignment)
    }

    /**
     * Uses the system display density. For example, 96 px at density 2.0 gives 48 dp, and the
     * toInt below truncates 45.5 to 45.
     */
    private fun pxToDp(px: Float): Float =
        px / Resources.getSystem().displayMetrics.density

    fun fromBitmap(image: Bitmap, id: String, alignment: ImageAlignment): MapMarker =
        MapMarker(
            id = id,
            height = pxToDp(image.height.toFloat()).toInt(),
            width = pxToDp(image.width.toFloat()).toInt(),
            image = image,
            alignment = alignment
        )
}
