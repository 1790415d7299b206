/*
 * Converts Coords to a JSON object with keys lat and lng and back, using Moshi's streaming reader
 * and writer and one shared Double adapter. fromJson records in a bit mask which keys it saw. With
 * both keys present it calls the primary constructor. Otherwise it calls the Kotlin defaults
 * constructor through reflection, passing the mask so that missing fields fall back to 0.0. toJson
 * always writes both keys.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class CoordsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Coords>() {
  /**
   * The order here sets what selectName returns: 0 for lat, 1 for lng and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("lat", "lng")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType!!,
      setOf<Annotation>(), "lat")

  /**
   * Holds the defaults constructor, which is looked up once and then reused; volatile makes the
   * cached value visible to other threads.
   */
  @Volatile
  private var constructorRef: Constructor<Coords>? = null

  override fun fromJson(reader: JsonReader): Coords {
    var lat: Double = 0.0
    var lng: Double = 0.0

    reader.beginObject()
    // Each property read clears its bit; remaining bits select defaults
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A lat that decodes to null throws instead of falling back to the default.
          lat = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lat",
              "lat", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          lng = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lng",
              "lng", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
      }
    }
    reader.endObject()
    // The mask equals 0xFFFFFFFC only when both bits are cleared. For input {"lat":1} it stays
    // 0xFFFFFFFD, so the branch below runs and lng gets its default 0.0.
    if (mask0 == 0xFFFFFFFC.toInt()) {
      // All parameters present
      return Coords(
        lat = lat,
        lng = lng
      )
    } else {
      val localConstructor: Constructor<Coords> = this.constructorRef ?:
          Coords::class.java.getDeclaredConstructor(Double::class.javaPrimitiveType, Double::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
          lat,
          lng,
          mask0,
          null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: Coords?) {
    value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    writer.beginObject()
    writer.name("lat")
    doubleAdapter.toJson(writer, value_.lat)
    writer.name("lng")
    doubleAdapter.toJson(writer, value_.lng)
    writer.endObject()
  }

  override fun toString(): String = buildString(28) {
      append("GeneratedJsonAdapter(").append("Coords").append(')') }
}
