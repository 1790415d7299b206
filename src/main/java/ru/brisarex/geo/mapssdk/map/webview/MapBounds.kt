/*
 * Pairs southwest and northeast Coords, keyed _sw and _ne, each defaulting to a fresh Coords().
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class MapBounds(
    @Json(name = "_sw") val southwest: Coords = Coords(), //Юг запад
    @Json(name = "_ne") val northeast: Coords = Coords(),
)
