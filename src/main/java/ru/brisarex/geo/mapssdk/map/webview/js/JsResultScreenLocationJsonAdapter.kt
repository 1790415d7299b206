/*
 * Reads and writes JsResultScreenLocation as a JSON object with numeric x and y, in the same way
 * as the coordinates adapter. Fields may come in any order and unknown names are skipped. An
 * explicit null or a missing key throws.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class JsResultScreenLocationJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<JsResultScreenLocation>() {
  private val options: JsonReader.Options = JsonReader.Options.of("x", "y")

  private val doubleAdapter: JsonAdapter<Double> =
      moshi.adapter(Double::class.java, emptySet(), "x")

  override fun toString(): String = buildString(44) { append("GeneratedJsonAdapter(JsResultScreenLocation)") }

  override fun fromJson(reader: JsonReader): JsResultScreenLocation {
    reader.beginObject()

    var x: Double? = null
    var y: Double? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // For {"x":120.5,"y":48}, the result is x 120.5 and y 48.0, because the integer is read as
        // a Double.
        0 -> x = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("x", "x", reader)
        1 -> y = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("y", "y", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // endObject runs before the missing-key checks, so a missing y is reported only after the
    // whole object has been read.
    reader.endObject()
    return JsResultScreenLocation(
        x ?: throw Util.missingProperty("x", "x", reader),
        y ?: throw Util.missingProperty("y", "y", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: JsResultScreenLocation?) {
    // Serialising a null value needs nullSafe wrapping.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("x")
    doubleAdapter.toJson(writer, value_.x)
    writer.name("y")
    doubleAdapter.toJson(writer, value_.y)
    writer.endObject()
  }
}
