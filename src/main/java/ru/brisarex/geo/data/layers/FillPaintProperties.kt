/*
 * Fill paint settings; by default both color and opacity come from source fields.
 */
package ru.brisarex.geo.data.layers

data class FillPaintProperties(
    val fillColor: PaintColor = PaintColor.SourceColor(),
    val fillOpacity: PaintOpacity = PaintOpacity.SourceOpacity(),
) : PaintProperties
