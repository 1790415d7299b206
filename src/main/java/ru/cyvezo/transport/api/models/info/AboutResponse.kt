package ru.cyvezo.transport.api.models.info

/**
 * Ответ от API с информацией о приложении
 */
data class AboutResponse(
    val status: Int,            // Статус ответа
    val updated: String?,       // Время обновления
    val text: String?           // Текстовое содержимое
)
