/*
 * Moshi adapter for CircleSource that only serializes: toJson hands the item to the inherited
 * write method, and fromJson yields null for any input.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import ru.brisarex.geo.data.layers.CircleSource

internal class JsonCircleSourceAdapter : JsonAdapter<CircleSource>(), MapDataSourceWriter {
    // Reading is not supported
    @FromJson
    override fun fromJson(reader: JsonReader): CircleSource? {
        return null
    }

    @ToJson
    override fun toJson(writer: JsonWriter, item: CircleSource?) {
        write(writer, item)
    }
}
