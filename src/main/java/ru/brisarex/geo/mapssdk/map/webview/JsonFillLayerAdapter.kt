/*
 * Moshi adapter that writes a FillLayer through the write method it gets from LayerWriter;
 * fromJson returns null whatever the input, so it never produces a FillLayer.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import ru.brisarex.geo.data.layers.FillLayer

internal class JsonFillLayerAdapter : JsonAdapter<FillLayer>(), LayerWriter {
    // Reading is not supported
    @FromJson
    override fun fromJson(reader: JsonReader): FillLayer? {
        return null
    }

    @ToJson
    override fun toJson(writer: JsonWriter, item: FillLayer?) {
        write(writer, item)
    }
}
