/*
 * Fill paint settings; color and opacity default to their Source variants.
 */
package ru.rustore.geo.data.layers

data class FillPaintProperties(
    val fillColor: PaintColor = PaintColor.SourceColor(),
    val fillOpacity: PaintOpacity = PaintOpacity.SourceOpacity(),
) : PaintProperties
