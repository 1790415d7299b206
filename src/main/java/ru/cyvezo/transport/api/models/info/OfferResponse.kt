package ru.cyvezo.transport.api.models.info

/**
 * Ответ от API со ссылкой на оферту
 */
data class OfferResponse(
    val status: Int,            // Статус ответа
    val url: String? = null     // Ссылка (может отсутствовать)
)
