/*
 * Converts JsonEvent to and from a JSON object with ten keys through Moshi's streaming API,
 * delegating each value to a per-type adapter obtained once from the Moshi instance. fromJson
 * accepts keys in any order and skips unknown ones. A key whose value decodes to null throws
 * through Util.unexpectedNull. Each key that is read clears one bit of a mask. If all ten keys
 * arrived, fromJson calls the primary constructor; otherwise it passes the values and the mask to
 * the cached Kotlin defaults constructor, so absent fields get their declared defaults. toJson
 * writes all ten keys in declaration order.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class JsonEventJsonAdapter(
  moshi: Moshi
) : JsonAdapter<JsonEvent>() {
  /**
   * A key's position in this list is the index that selectName returns, and index i matches bit i
   * of mask0 below, so both must change together when keys are added.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("bearing", "coords", "uiCoords",
      "type", "userInitiated", "zoom", "markerId", "bounds", "scale", "center")

  /**
   * This one Double adapter serves bearing, zoom and scale, just as coordsAdapter serves both
   * coords and center.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType!!,
      setOf<Annotation>(), "bearing")

  private val coordsAdapter: JsonAdapter<Coords> = moshi.adapter(Coords::class.java, setOf(),
      "coords")

  private val screenCoordsAdapter: JsonAdapter<Array<Double>> = moshi.adapter(
      Util.GenericArrayTypeImpl(Double::class.javaObjectType), setOf(), "screenCoords")

  private val typeAdapter: JsonAdapter<JsEventType> = moshi.adapter(JsEventType::class.java, setOf(),
      "type")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!,
      setOf<Annotation>(), "userInitiated")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
      "markerId")

  private val boundsAdapter: JsonAdapter<MapBounds> = moshi.adapter(MapBounds::class.java, setOf(),
      "bounds")

  /**
   * Holds the defaults constructor, cached after first use; volatile publishes it across threads,
   * and concurrent first calls at worst look it up twice.
   */
  @Volatile
  private var constructorRef: Constructor<JsonEvent>? = null

  override fun fromJson(reader: JsonReader): JsonEvent {
    var bearing: Double = 0.0
    // Reference locals start as null so that the defaults constructor receives null for any key
    // that never appeared. Primitive locals start at zero, a value that constructor ignores
    // whenever the field's bit is still set.
    var coords: Coords? = null
    var screenCoords: Array<Double>? = null
    var type: JsEventType? = null
    var userInitiated: Boolean = false
    var zoom: Double = 0.0
    var markerId: String? = null
    var bounds: MapBounds? = null
    var scale: Double = 0.0
    var center: Coords? = null

    reader.beginObject()
    // Each property read clears its bit; remaining bits select defaults
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip
          reader.skipName()
          // skipValue discards the whole value, including any nested array or object.
          reader.skipValue()
        }
        0 -> {
          bearing = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bearing", "bearing",
              reader)
          // Key k clears bit k, so the masks run 0xfffffffe, 0xfffffffd, 0xfffffffb and so on
          // through bit 9.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          coords = coordsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("coords", "coords",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // The JSON key is uiCoords while the property is screenCoords, so the error names both.
          screenCoords = screenCoordsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("screenCoords",
              "uiCoords", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          type = typeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          userInitiated = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userInitiated",
              "userInitiated", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          zoom = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("zoom", "zoom", reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          markerId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("markerId", "markerId",
              reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          bounds = boundsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bounds", "bounds",
              reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          scale = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("scale", "scale", reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          center = coordsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("center", "center",
              reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
      }
    }
    reader.endObject()
    // Ten cleared low bits leave 0xFFFFFC00. For example, an event that lacks only markerId keeps
    // bit 6 set, giving 0xFFFFFC40, so the else branch fills markerId with its declared default.
    if (mask0 == 0xFFFFFC00.toInt()) {
      // All parameters present
      return JsonEvent(
        bearing = bearing,
        coords = coords!!,
        screenCoords = screenCoords!!,
        type = type!!,
        userInitiated = userInitiated,
        zoom = zoom,
        markerId = markerId!!,
        bounds = bounds!!,
        scale = scale,
        center = center!!
      )
    } else {
      // The Kotlin defaults constructor takes the ten properties in declaration order, then the
      // int mask and a marker argument. The types must match exactly, or getDeclaredConstructor
      // throws.
      val localConstructor: Constructor<JsonEvent> = this.constructorRef ?:
          JsonEvent::class.java.getDeclaredConstructor(Double::class.javaPrimitiveType,
          Coords::class.java, Array<Double>::class.java, JsEventType::class.java,
          Boolean::class.javaPrimitiveType, Double::class.javaPrimitiveType, String::class.java,
          MapBounds::class.java, Double::class.javaPrimitiveType, Coords::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Reference arguments for absent keys are still null here; for every set bit the constructor
      // uses the property default in their place.
      return localConstructor.newInstance(
          bearing,
          coords,
          screenCoords,
          type,
          userInitiated,
          zoom,
          markerId,
          bounds,
          scale,
          center,
          mask0,
          null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: JsonEvent?) {
    value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    writer.beginObject()
    writer.name("bearing")
    doubleAdapter.toJson(writer, value_.bearing)
    writer.name("coords")
    coordsAdapter.toJson(writer, value_.coords)
    writer.name("uiCoords")
    screenCoordsAdapter.toJson(writer, value_.screenCoords)
    writer.name("type")
    typeAdapter.toJson(writer, value_.type)
    writer.name("userInitiated")
    booleanAdapter.toJson(writer, value_.userInitiated)
    writer.name("zoom")
    doubleAdapter.toJson(writer, value_.zoom)
    writer.name("markerId")
    stringAdapter.toJson(writer, value_.markerId)
    writer.name("bounds")
    boundsAdapter.toJson(writer, value_.bounds)
    writer.name("scale")
    doubleAdapter.toJson(writer, value_.scale)
    writer.name("center")
    coordsAdapter.toJson(writer, value_.center)
    writer.endObject()
  }

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("JsonEvent").append(')') }
}
