/*
 * Converts JsonMarker to and from a JSON object with the keys id, image, coords, width, height,
 * offsetX and offsetY. Three sub-adapters, built once from the Moshi instance at construction,
 * handle the string, string-array and int values. Reading matches each key against a precomputed
 * options table and keeps its value in a local. It skips unknown keys and throws on explicit nulls
 * and on missing keys. Writing emits all seven keys in a fixed order and throws on a null marker.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class JsonMarkerJsonAdapter(
    moshi: Moshi
) : JsonAdapter<JsonMarker>() {

    /**
     * The index order must match the when branches in fromJson: index 0 is id and index 6 is
     * offsetY.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "image",
        "coords",
        "width",
        "height",
        "offsetX",
        "offsetY",
    )

    /**
     * Shared by id and image; the last argument only names the field in error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "id",
    )

    private val coordsAdapter: JsonAdapter<Array<String>> = moshi.adapter(
        Types.arrayOf(String::class.java),
        emptySet(),
        "coords",
    )

    /**
     * One adapter serves all four int fields: width, height, offsetX and offsetY.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.javaPrimitiveType!!,
        emptySet(),
        "width",
    )


    override fun toString(): String = StringBuilder(32)
        .append("GeneratedJsonAdapter(")
        .append("JsonMarker")
        .append(')')
        .toString()


    override fun fromJson(reader: JsonReader): JsonMarker {
        reader.beginObject()
        var id: String? = null
        var image: String? = null
        var coords: Array<String>? = null
        var width: Int? = null
        var height: Int? = null
        var offsetX: Int? = null
        var offsetY: Int? = null
        // selectName gives -1 for an unknown key, and that key and its value are skipped. A
        // repeated key overwrites the earlier value.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                // An explicit null throws at once, and the error names both the property and the
                // JSON key.
                0 -> id = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> image = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("image", "image", reader)
                2 -> coords = coordsAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("coords", "coords", reader)
                3 -> width = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("width", "width", reader)
                4 -> height = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("height", "height", reader)
                5 -> offsetX = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("offsetX", "offsetX", reader)
                6 -> offsetY = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("offsetY", "offsetY", reader)
            }
        }
        reader.endObject()
        // Any absent key throws here, checked in declaration order. For example, an object with
        // only id and image fails on coords.
        return JsonMarker(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            image = image ?: throw Util.missingProperty("image", "image", reader),
            coords = coords ?: throw Util.missingProperty("coords", "coords", reader),
            width = width ?: throw Util.missingProperty("width", "width", reader),
            height = height ?: throw Util.missingProperty("height", "height", reader),
            offsetX = offsetX ?: throw Util.missingProperty("offsetX", "offsetX", reader),
            offsetY = offsetY ?: throw Util.missingProperty("offsetY", "offsetY", reader),
        )
    }


    /**
     * Output always has all seven keys in this order, whatever order the input was read in.
     */
    override fun toJson(writer: JsonWriter, value_: JsonMarker?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("image")
        stringAdapter.toJson(writer, value_.image)
        writer.name("coords")
        coordsAdapter.toJson(writer, value_.coords)
        writer.name("width")
        intAdapter.toJson(writer, value_.width)
        writer.name("height")
        intAdapter.toJson(writer, value_.height)
        writer.name("offsetX")
        intAdapter.toJson(writer, value_.offsetX)
        writer.name("offsetY")
        intAdapter.toJson(writer, value_.offsetY)
        writer.endObject()
    }
}
