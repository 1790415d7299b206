/*
 * Layer whose rendering type is always Fill, taking only FillPaintProperties for paint.
 */
package ru.rustore.geo.data.layers

class FillLayer(
    layerId: String,
    sourceId: String,
    paintProperties: FillPaintProperties,
) : Layer(
    type = RenderingType.Fill,
    layerId = layerId,
    sourceId = sourceId,
    paintProperties = paintProperties,
)
