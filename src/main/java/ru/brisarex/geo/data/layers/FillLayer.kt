/*
 * Layer fixed to Fill rendering, accepting only fill paint properties.
 */
package ru.brisarex.geo.data.layers

class FillLayer(
    layerId: String,
    sourceId: String,
    paintProperties: FillPaintProperties,
) : Layer(RenderingType.Fill, layerId, sourceId, paintProperties)
