/*
 * Writes a map layer as a JSON object holding its id, source id, style type name and paint map,
 * using a Moshi JsonWriter. The default write method handles the object framing and hands type and
 * paint conversion to the companion mapper. The mapper turns each paint value into either a
 * literal or a ["get", field] expression that looks up a feature field. Line paint can also carry
 * an optional dash array and a gradient interpolation expression.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.JsonWriter
import ru.brisarex.geo.data.layers.FillPaintProperties
import ru.brisarex.geo.data.layers.Layer
import ru.brisarex.geo.data.layers.LinePaintProperties
import ru.brisarex.geo.data.layers.PaintColor
import ru.brisarex.geo.data.layers.PaintOpacity
import ru.brisarex.geo.data.layers.PaintProperties
import ru.brisarex.geo.data.layers.RenderingType

internal interface LayerWriter {
    /**
     * A null layer is written as a JSON null rather than an object.
     */
    fun write(writer: JsonWriter, layer: Layer?) {
        if (layer == null) {
            writer.nullValue()
            return
        }

        writer.beginObject()

        writer.name("id")
        writer.value(layer.layerId)

        writer.name("sourceID")
        writer.value(layer.sourceId)

        writer.name("type")
        writer.value(LayerStyleMapper.toTypeName(layer.type))

        writer.name("paint")
        // jsonValue writes the map with its nested lists as real JSON objects and arrays, so the
        // expression lists come out as JSON arrays.
        writer.jsonValue(LayerStyleMapper.toPaintMap(layer.paintProperties))

        writer.endObject()
    }

    companion object LayerStyleMapper {
        /**
         * The when has no else, so it must cover every RenderingType; adding a new type stops
         * compilation until it is mapped here.
         */
        fun toTypeName(type: RenderingType): String =
            when (type) {
                RenderingType.Fill -> "fill"
                RenderingType.Line -> "line"
            }

        /**
         * The when must cover every PaintProperties subtype, because it has no else branch.
         */
        fun toPaintMap(properties: PaintProperties): Map<String, Any?> =
            when (properties) {
                is FillPaintProperties -> {
                    // A custom color is passed through as its literal value, while a source color
                    // becomes ["get", colorField]; opacity below follows the same pattern.
                    val fillColor =
                        when (val c = properties.fillColor) {
                            is PaintColor.CustomColor -> c.color
                            is PaintColor.SourceColor -> arrayListOf("get", c.colorField)
                        }

                    val fillOpacity =
                        when (val o = properties.fillOpacity) {
                            is PaintOpacity.CustomOpacity -> o.opacity
                            is PaintOpacity.SourceOpacity -> arrayListOf("get", o.opacityField)
                        }

                    mapOf(
                        "fill-color" to fillColor,
                        "fill-opacity" to fillOpacity,
                    )
                }

                is LinePaintProperties ->
                    buildMap {
                        val strokeColor =
                            when (val c = properties.lineColor) {
                                is PaintColor.CustomColor -> c.color
                                is PaintColor.SourceColor -> arrayListOf("get", c.colorField)
                            }
                        // Width has no source-field variant, so it is always written as a literal
                        // value.
                        val strokeWidth = properties.lineWidth
                        val strokeOpacity =
                            when (val o = properties.lineOpacity) {
                                is PaintOpacity.CustomOpacity -> o.opacity
                                is PaintOpacity.SourceOpacity -> arrayListOf("get", o.opacityField)
                            }

                        "line-color".let { put(it, strokeColor) }
                        "line-width".let { put(it, strokeWidth) }
                        "line-opacity".let { put(it, strokeOpacity) }

                        val dash = properties.lineDasharray
                        // Both dash and gap must be positive. For example, (4f, 2f) writes [4.0,
                        // 2.0], while (0f, 2f) leaves the key out entirely.
                        if (dash.first > 0f && dash.second > 0f) {
                            "line-dasharray".let { put(it, arrayListOf(dash.first, dash.second)) }
                        }

                        // For example, stops (0, c0) and (1, c1) produce ["interpolate",
                        // ["linear"], ["line-progress"], 0.0, c0, 1.0, c1]. Offsets are converted
                        // to Double first.
                        val lineGradient = properties.lineGradient
                        if (lineGradient != null) {
                            val gradientProp = arrayListOf("interpolate", arrayListOf("linear"), arrayListOf("line-progress"))
                            // interpolation header, followed by flattened offset/color stops
                            val expr =
                                lineGradient.stops.map { stop ->
                                    arrayListOf(stop.offset.toDouble(), stop.color)
                                }.let { stops ->
                                    gradientProp + stops.flatten()
                                }
                            "line-gradient".let { put(it, expr) }
                        }
                    }

            }
    }
}
