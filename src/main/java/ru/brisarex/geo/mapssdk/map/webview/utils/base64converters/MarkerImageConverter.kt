/*
 * Builds MapMarker values from three kinds of image source, and every one is delegated to
 * MarkerImageFactory. The Context held here is needed only for drawable resources. Preset images
 * are first mapped to a bundled drawable and then follow the resource path.
 */
package ru.brisarex.geo.mapssdk.map.webview.utils.base64converters

import android.content.Context
import android.graphics.Bitmap
import ru.brisarex.geo.data.ImageAlignment
import ru.brisarex.geo.data.MarkerImage
import ru.brisarex.geo.mapssdk.R
import ru.brisarex.geo.mapssdk.map.webview.js.MapMarker

internal class MarkerImageConverter (
    private val context: Context
) {

    fun createFromResource(resourceId: Int, id: String, alignment: ImageAlignment): MapMarker =
        MarkerImageFactory.fromResource(context, resourceId, id = id, alignment = alignment)

    fun createFromBitmap(image: Bitmap, id: String, alignment: ImageAlignment): MapMarker =
        MarkerImageFactory.fromBitmap(image, id = id, alignment = alignment)

    /**
     * Each of the seven preset values maps to exactly one drawable. The when is exhaustive, so
     * adding a preset means adding a drawable branch here.
     */
    fun createFromMarkerImage(image: MarkerImage, id: String, alignment: ImageAlignment): MapMarker =
        createFromResource(
            when (image) {
                MarkerImage.Photo -> R.drawable.ic_mail_electric_photo
                MarkerImage.Pin -> R.drawable.ic_mail_electric_pin
                MarkerImage.Info -> R.drawable.ic_mail_electric_info
                MarkerImage.Star -> R.drawable.ic_mail_electric_star
                MarkerImage.Target -> R.drawable.ic_mail_electric_target
                MarkerImage.Warning -> R.drawable.ic_mail_electric_warning
                MarkerImage.Person -> R.drawable.ic_mail_electric_person
            },
            id = id,
            alignment = alignment
        )
}
