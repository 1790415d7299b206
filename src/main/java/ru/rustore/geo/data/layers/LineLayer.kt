/*
 * Layer whose rendering type is always Line, taking only LinePaintProperties for paint.
 */
package ru.rustore.geo.data.layers

class LineLayer(
    layerId: String,
    sourceId: String,
    paintProperties: LinePaintProperties
) : Layer(
    type = RenderingType.Line,
    layerId = layerId,
    sourceId = sourceId,
    paintProperties = paintProperties
)
