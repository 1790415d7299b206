/*
 * One gradient stop: a color string placed at a numeric offset.
 */
package ru.brisarex.geo.data.layers

data class LineGradientStop(
    val offset: Double,
    val color: String
)
