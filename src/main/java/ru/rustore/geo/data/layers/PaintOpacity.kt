/*
 * Opacity is either a fixed value, 1 by default, or taken from a named source field.
 */
package ru.rustore.geo.data.layers

sealed class PaintOpacity {

    data class CustomOpacity(val opacity: Float = 1F) : PaintOpacity()

    data class SourceOpacity(val opacityField: String = DEFAULT_OPACITY_FIELD) : PaintOpacity()

    companion object {
        private const val DEFAULT_OPACITY_FIELD = "opacity"
    }
}
