package ru.rustore.geo.data.layers

/**
 * Позиция вдоль геометрии при линейном градиенте.
 *
 * @property offset Позиция вдоль геометрии.
 * @property color Цвет в этой позиции.
 */
data class LineGradientStop(
    val offset: Double,
    val color: String,
)
