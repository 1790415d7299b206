/*
 * Writes a map data source as {"id": ..., "type": {...}} with a Moshi JsonWriter. The inner object
 * carries the payload: decoded GeoJSON text under geoJSON, or the encoded polyline string under
 * encodedString.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.JsonWriter
import ru.brisarex.geo.data.layers.CircleSource
import ru.brisarex.geo.data.layers.GeojsonSource
import ru.brisarex.geo.data.layers.MapDataSource
import ru.brisarex.geo.data.layers.PolylineSource

internal interface MapDataSourceWriter {
    fun write(writer: JsonWriter, source: MapDataSource?) {
        if (source == null) {
            writer.nullValue()
            return
        }

        writer.beginObject()
        writer.name("id").value(source.id)
        writer.name("type")
        writer.beginObject()
        // GeoJSON bytes are decoded as UTF-8 text. Circle sources and source kinds not listed here
        // leave the inner object empty.
        when (source) {
            is CircleSource -> {}

            is GeojsonSource ->
                writer.name("geoJSON").value(String(source.geojsonData, Charsets.UTF_8))

            is PolylineSource ->
                writer.name("encodedString").value(source.polylineData)

            else -> {}
        }
        // Two endObject calls are needed. The first closes the type object and the second closes
        // the outer source object.
        writer.endObject()
        writer.endObject()
    }
}
