/*
 * Writes LineLayer values to JSON through the write method inherited from LayerWriter; reading is
 * not supported.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import ru.brisarex.geo.data.layers.LineLayer

internal class JsonLineLayerAdapter : JsonAdapter<LineLayer>(), LayerWriter {

    // Only writing is supported; reading always yields null.
    @FromJson
    override fun fromJson(reader: JsonReader): LineLayer? = null

    @ToJson
    override fun toJson(writer: JsonWriter, layer: LineLayer?) {
        // A null layer is passed on as is, so its handling rests on LayerWriter.write.
        write(writer, layer)
    }
}
