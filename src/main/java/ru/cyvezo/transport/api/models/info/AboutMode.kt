package ru.cyvezo.transport.api.models.info

/**
 * Константы для параметра mode
 */
object AboutMode {
    /**
     * Plain vals rather than const; both are strings passed as the mode parameter.
     */
    val MODE_UPDATED = "updated"  // Время последнего обновления
    val MODE_TEXT = "text"        // Текстовое содержимое
}
