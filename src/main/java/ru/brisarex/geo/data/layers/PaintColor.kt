/*
 * Paint color as either a source field name, defaulting to hexcolor, or a fixed color string.
 */
package ru.brisarex.geo.data.layers

sealed class PaintColor {
    data class SourceColor(
        val colorField: String = DEFAULT_COLOR_FIELD
    ) : PaintColor()

    data class CustomColor(
        val color: String = ""
    ) : PaintColor()

    companion object {
        private const val DEFAULT_COLOR_FIELD = "hexcolor"
    }
}
