/*
 * Turns JSON strings into JsResultGetCoordinates or JsResultScreenLocation objects through
 * adapters taken from the injected Moshi instance.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.Moshi
import ru.brisarex.geo.mapssdk.map.webview.js.JsResultGetCoordinates
import ru.brisarex.geo.mapssdk.map.webview.js.JsResultScreenLocation

internal class JsResultParser(
    private val moshi: Moshi
){

    fun parseCoordinates(json: String): JsResultGetCoordinates? {
        // Returns null only for a JSON null literal; malformed text throws instead.
        return moshi.adapter(JsResultGetCoordinates::class.java).fromJson(json)
    }


    fun parseScreenLocation(json: String): JsResultScreenLocation? {
        return moshi.adapter(JsResultScreenLocation::class.java).fromJson(json)
    }
}
