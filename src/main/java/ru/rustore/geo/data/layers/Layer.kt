/*
 * Sealed layer base linking layer id, source id, type and paint.
 */
package ru.rustore.geo.data.layers

sealed class Layer(
    val type: RenderingType,
    val layerId: String,
    val sourceId: String,
    val paintProperties: PaintProperties,
)
