/*
 * Writes PolylineSource values to JSON through the write method inherited from
 * MapDataSourceWriter; reading is not supported.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import ru.brisarex.geo.data.layers.PolylineSource

internal class JsonPolylineSourceAdapter : JsonAdapter<PolylineSource>(), MapDataSourceWriter {

    // Only writing is supported; reading always yields null.
    @FromJson
    override fun fromJson(reader: JsonReader): PolylineSource? = null

    @ToJson
    override fun toJson(writer: JsonWriter, source: PolylineSource?) {
        // A null source is passed on as is, so its handling rests on MapDataSourceWriter.write.
        write(writer, source)
    }
}
