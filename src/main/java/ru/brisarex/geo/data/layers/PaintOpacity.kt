/*
 * Paint opacity as either a source field name, defaulting to opacity, or a fixed value defaulting
 * to 1.
 */
package ru.brisarex.geo.data.layers

sealed class PaintOpacity {
    data class SourceOpacity(
        val opacityField: String = DEFAULT_OPACITY_FIELD,
    ) : PaintOpacity()

    data class CustomOpacity(
        val opacity: Float = 1f
    ) : PaintOpacity()

    companion object {
        private const val DEFAULT_OPACITY_FIELD = "opacity"
    }
}
