/*
 * Turns marker entities into one Base64 string that holds a JSON array for the web map. Each
 * marker's image source is resolved to a MapMarker through MarkerImageConverter. Its bitmap goes
 * to the SchemeHandler cache, and the JSON carries the returned reference in place of the pixels.
 * The list is serialised with a Moshi adapter for List<JsonMarker> and then Base64-encoded.
 */
package ru.brisarex.geo.mapssdk.map.webview.utils

import android.util.Base64
import com.squareup.moshi.Moshi
import ru.brisarex.geo.data.BitmapSrc
import ru.brisarex.geo.data.MarkerEntity
import ru.brisarex.geo.data.PresetSrc
import ru.brisarex.geo.data.ResourceSrc
import ru.brisarex.geo.mapssdk.map.webview.JsonMarker
import ru.brisarex.geo.mapssdk.map.webview.SchemeHandler
import ru.brisarex.geo.mapssdk.map.webview.js.MapMarker
import ru.brisarex.geo.mapssdk.map.webview.utils.base64converters.MarkerImageConverter

internal class MarkerJsonConverter(
    private val moshi: Moshi,
    private val imageConverter: MarkerImageConverter,
) {

    fun encodeMarkers(markers: List<MarkerEntity>, schemeHandler: SchemeHandler): String {
        // Moshi needs an explicit parameterized List<JsonMarker> type, because generic type
        // arguments are erased at runtime.
        val listOfMyData =
            com.squareup.moshi.Types.newParameterizedType(List::class.java, JsonMarker::class.java)

        val adapter: com.squareup.moshi.JsonAdapter<List<JsonMarker>> =
            moshi.adapter(listOfMyData)
        val list = ArrayList<JsonMarker>(markers.size)
        markers.forEach {
            // The when is used as an expression, so it must cover every image source kind; a
            // source kind without a branch here will not compile.
            val marker: MapMarker = when (val imageSrc = it.imageSrc) {
                is BitmapSrc -> imageConverter.createFromBitmap(
                    imageSrc.bitmap,
                    id = it.id,
                    alignment = it.alignment
                )
                is PresetSrc -> imageConverter.createFromMarkerImage(
                    imageSrc.image,
                    id = it.id,
                    alignment = it.alignment
                )
                is ResourceSrc -> imageConverter.createFromResource(
                    imageSrc.resId,
                    id = it.id,
                    alignment = it.alignment
                )
            }
            // Coordinates are written longitude first, then latitude, each as a string. The image
            // field holds the string form of whatever cacheImage returns for the marker id.
            list.add(
                JsonMarker(
                    marker.id,
                    "${schemeHandler.cacheImage(marker.id, marker.image)}",
                    arrayOf(
                        it.coordinates.longitude.toString(),
                        it.coordinates.latitude.toString()
                    ),
                    marker.width,
                    marker.height,
                    marker.alignment._offsetX,
                    marker.alignment._offsetY
                )
            )
        }

        // NO_WRAP keeps the Base64 text on one line with no newlines, so the whole marker list
        // arrives as one unbroken string.
        return Base64.encodeToString(adapter.toJson(list).encodeToByteArray(), Base64.NO_WRAP)
    }
}
