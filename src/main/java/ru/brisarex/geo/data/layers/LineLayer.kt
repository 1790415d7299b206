/*
 * Layer fixed to Line rendering, accepting only line paint properties.
 */
package ru.brisarex.geo.data.layers

class LineLayer(
    layerId: String,
    sourceId: String,
    paintProperties: LinePaintProperties
) : Layer(
    RenderingType.Line,
    layerId,
    sourceId,
    paintProperties
)
