package ru.rustore.geo.data.layers

/**
 * Градиент линии.
 *
 * @property stops Позиции вдоль геометрии при линейном градиенте.
 */
data class LineGradient(
    val stops: List<LineGradientStop>
)
