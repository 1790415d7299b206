/*
 * Serializes a string-keyed map to JSON text with Moshi's generic Map adapter from the injected
 * instance.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

internal class MapJsonEncoder(
    private val moshi: Moshi
) {

    fun encodeMap(map: Map<String, *>): String {
        val adapter: JsonAdapter<Map<*, *>> = moshi.adapter(Map::class.java)
        return adapter.toJson(map)
    }
}
