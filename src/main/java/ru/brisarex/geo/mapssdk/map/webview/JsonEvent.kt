/*
 * Event data decoded from JSON: bearing, zoom, scale, center and bounds, coordinates in map form
 * and in screen form (JSON key uiCoords), event type, marker id and a userInitiated flag. Every
 * field has a default, so any key may be absent.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class JsonEvent(
    @Json(name = "bearing")
    var bearing: Double = 0.0,
    @Json(name = "coords")
    var coords: Coords = Coords(0.0, 0.0),
    @Json(name = "uiCoords")
    var screenCoords: Array<Double> = arrayOf(0.0, 0.0),
    @Json(name = "type")
    var type: JsEventType = JsEventType.None,
    @Json(name = "userInitiated")
    var userInitiated: Boolean = false,
    @Json(name = "zoom")
    var zoom: Double = 0.0,
    @Json(name = "markerId")
    var markerId: String = "",
    @Json(name = "bounds")
    val bounds: MapBounds = MapBounds(),
    @Json(name = "scale")
    val scale: Double = 0.0,
    @Json(name = "center")
    val center: Coords = Coords(0.0, 0.0)
)
