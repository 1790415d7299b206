package ru.cyvezo.transport.api.models.news

/**
 * Ответ от сервера со списком новостей
 * @param status - Статус ответа
 * @param list - список новостей
 */
data class NewsListResponse(
    val status: Int,
    val list: List<NewsListItem>? = null
)
