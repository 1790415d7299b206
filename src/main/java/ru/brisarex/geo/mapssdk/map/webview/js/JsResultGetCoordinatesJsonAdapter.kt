/*
 * Reads and writes JsResultGetCoordinates as a JSON object with numeric lat and lng fields, using
 * one Moshi Double adapter for both. fromJson reads the fields in any order, keeps the last value
 * of a repeated key, skips unknown keys and builds the result only after the object closes. toJson
 * writes lat then lng.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class JsResultGetCoordinatesJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<JsResultGetCoordinates>() {
  /**
   * selectName returns 0 for lat, 1 for lng and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("lat", "lng")

  private val doubleAdapter: JsonAdapter<Double> =
      moshi.adapter(Double::class.java, emptySet(), "latitude")

  override fun toString(): String = buildString(44) { append("GeneratedJsonAdapter(JsResultGetCoordinates)") }

  override fun fromJson(reader: JsonReader): JsResultGetCoordinates {
    reader.beginObject()

    var latitude: Double? = null
    var longitude: Double? = null

    while (reader.hasNext()) {
      // For {"lat":55.7,"zoom":3,"lng":37.6}, zoom takes the -1 branch and the result is lat 55.7,
      // lng 37.6.
      when (reader.selectName(options)) {
        0 ->
          latitude =
              doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                  "latitude", "lat", reader)
        1 ->
          longitude =
              doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                  "longitude", "lng", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that is absent from the object leaves its variable null, and missingProperty is thrown
    // here.
    return JsResultGetCoordinates(
        latitude ?: throw Util.missingProperty("latitude", "lat", reader),
        longitude ?: throw Util.missingProperty("longitude", "lng", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: JsResultGetCoordinates?) {
    // Writing a null value needs the adapter wrapped with nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("lat")
    doubleAdapter.toJson(writer, value_.lat)
    writer.name("lng")
    doubleAdapter.toJson(writer, value_.lng)
    writer.endObject()
  }
}
