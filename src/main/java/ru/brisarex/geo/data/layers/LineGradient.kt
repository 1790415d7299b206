/*
 * Line gradient defined as a list of offset and color stops.
 */
package ru.brisarex.geo.data.layers

data class LineGradient(
    val stops: List<LineGradientStop>
)
