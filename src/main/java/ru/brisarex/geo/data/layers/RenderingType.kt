package ru.brisarex.geo.data.layers

/**
 * Selects how a shape is drawn: filled interior or outline only.
 */
enum class RenderingType {
    /**
     * Закраска фигуры
     */
    Fill,

    /**
     * Обводка контуров фигуры
     */
    Line
}
