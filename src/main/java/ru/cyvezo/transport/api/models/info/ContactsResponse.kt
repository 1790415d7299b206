package ru.cyvezo.transport.api.models.info

/**
 * Ответ от API с контактами
 */
data class ContactsResponse(
    val status: Int,                      // Статус ответа
    val contact: ContactItem? = null      // Контактные данные (может отсутствовать)
)
