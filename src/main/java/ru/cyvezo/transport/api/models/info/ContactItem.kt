package ru.cyvezo.transport.api.models.info

import ru.cyvezo.transport.api.models.service.SocialContactItem

/**
 * Модель контактной информации
 */
data class ContactItem(
    val phone: String,                    // Телефон
    val email: String,                    // Почта
    val site: String,                     // Сайт
    val social: List<SocialContactItem>? = null  // Список соцсетей (может отсутствовать)
)
