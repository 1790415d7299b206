/*
 * Converts MapBounds to and from a JSON object with the keys _sw and _ne, using one Coords adapter
 * for both corners. Reading records in a bitmask which keys appeared. If both keys appeared, it
 * calls the plain constructor. Otherwise it calls, by reflection, the constructor that takes the
 * mask and fills in Coords() for each missing corner. That constructor is looked up once and
 * cached; writing always emits both keys.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class MapBoundsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<MapBounds>() {

    private val options: JsonReader.Options = JsonReader.Options.of("_sw", "_ne")

    /**
     * Serves both corners; "southwest" only labels error messages.
     */
    private val coordsAdapter: JsonAdapter<Coords> = moshi.adapter(
        Coords::class.java,
        emptySet(),
        "southwest",
    )


    override fun toString(): String = StringBuilder(31)
        .append("GeneratedJsonAdapter(")
        .append("MapBounds")
        .append(')')
        .toString()


    override fun fromJson(reader: JsonReader): MapBounds {
        reader.beginObject()

        // A cleared bit marks a property that was read from the JSON
        var mask = -1
        var southwest: Coords? = null
        var northeast: Coords? = null

        while (reader.hasNext()) {
            // Unknown keys are skipped with their values, and a repeated key overwrites the
            // earlier one.
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                0 -> {
                    southwest = coordsAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("southwest", "_sw", reader)
                    // Clears bit 0 for _sw; the _ne branch clears bit 1, so reading both keys
                    // leaves 0xfffffffc.
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    northeast = coordsAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("northeast", "_ne", reader)
                    mask = mask and 0xfffffffd.toInt()
                }
            }
        }
        reader.endObject()

        @Suppress("UNCHECKED_CAST")
        return if (mask == 0xfffffffc.toInt()) { // Both properties were read, no defaults needed
            MapBounds(
                southwest as Coords,
                northeast as Coords,
            )
        } else {
            // Example: when only _sw was read, the mask is 0xfffffffe. Bit 1 is still set, so
            // northeast gets Coords() and the null passed for it is ignored.
            val constructor = constructorCache
                ?: MapBounds::class.java.getDeclaredConstructor(
                    Coords::class.java,
                    Coords::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorCache = it }

            // The mask selects which arguments take their defaults, and the trailing null fills
            // the marker parameter.
            constructor.newInstance(
                southwest,
                northeast,
                mask,
                null,
            )
        }
    }


    /**
     * Volatile, so a constructor cached by one thread is visible to the others.
     */
    @Volatile
    private var constructorCache: Constructor<MapBounds>? = null


    override fun toJson(writer: JsonWriter, value_: MapBounds?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("_sw")
        coordsAdapter.toJson(writer, value_.southwest)
        writer.name("_ne")
        coordsAdapter.toJson(writer, value_.northeast)
        writer.endObject()
    }
}
