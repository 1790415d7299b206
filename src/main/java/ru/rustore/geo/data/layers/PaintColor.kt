/*
 * Paint color given either as a literal color string or a field name.
 */
package ru.rustore.geo.data.layers

sealed class PaintColor {
    companion object {
        private const val DEFAULT_COLOR_FIELD = "hexcolor"
    }
    data class CustomColor(val color: String = "") : PaintColor()
    /**
     * Field name defaults to hexcolor.
     */
    data class SourceColor(val colorField: String = DEFAULT_COLOR_FIELD): PaintColor()
}
