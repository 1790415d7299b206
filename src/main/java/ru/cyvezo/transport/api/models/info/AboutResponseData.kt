package ru.cyvezo.transport.api.models.info

/**
 * Unlike AboutResponse, this has no status, and both fields may still be null.
 */
data class AboutResponseData(
    val updated: String?,  // Время обновления
    val text: String?      // Текстовое содержимое
)
