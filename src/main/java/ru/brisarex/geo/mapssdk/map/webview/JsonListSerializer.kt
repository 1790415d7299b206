/*
 * Serializes an untyped list to a JSON string through Moshi's raw List adapter.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.Moshi

internal class JsonListSerializer(
    private val moshi: Moshi,
) {
    fun toJson(list: List<Any>): String = moshi.adapter(List::class.java).toJson(list)
}
