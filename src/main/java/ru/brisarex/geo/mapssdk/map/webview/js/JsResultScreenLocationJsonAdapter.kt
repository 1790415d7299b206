package ru.brisarex.geo.mapssdk.map.webview.js

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Maps the JSON object {"x": ..., "y": ...} to JsResultScreenLocation. Here the property names
 * equal the JSON keys.
 */
class JsResultScreenLocationJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<JsResultScreenLocation>() {
  /**
   * Index 0 is "x" and index 1 is "y", matching the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("x", "y")

  private val doubleAdapter: JsonAdapter<Double> =
      moshi.adapter(Double::class.java, emptySet(), "x")

  override fun toString(): String = buildString(44) { append("GeneratedJsonAdapter(JsResultScreenLocation)") }

  override fun fromJson(reader: JsonReader): JsResultScreenLocation {
    reader.c()

    var x: Double? = null
    var y: Double? = null
    while (reader.m()) {
      when (reader.S(options)) {
        0 -> x = doubleAdapter.fromJson(reader) ?: throw Util.m("x", "x", reader)
        1 -> y = doubleAdapter.fromJson(reader) ?: throw Util.m("y", "y", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.W()
          reader.Y()
        }
      }
    }
    reader.f()
    // Both x and y must be present, otherwise parsing throws. A repeated key keeps its last value.
    return JsResultScreenLocation(
        x = x ?: throw Util.g("x", "x", reader),
        y = y ?: throw Util.g("y", "y", reader)
    )
  }

  /**
   * Writes x then y. A null value throws unless the adapter is wrapped with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: JsResultScreenLocation?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.c()
    writer.p("x")
    doubleAdapter.toJson(writer, value_.x)
    writer.p("y")
    doubleAdapter.toJson(writer, value_.y)
    writer.l()
  }
}
