/*
 * Sealed base pairing a layer id and source id with a rendering type and paint.
 */
package ru.brisarex.geo.data.layers

sealed class Layer(
    val type: RenderingType,
    val layerId: String,
    val sourceId: String,
    val paintProperties: PaintProperties
)
