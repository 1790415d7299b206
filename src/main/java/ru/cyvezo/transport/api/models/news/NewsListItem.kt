package ru.cyvezo.transport.api.models.news

/**
 * Объект списка новостей
 * @param id - идентификатор новости
 * @param created - дата создания
 * @param updated - дата обновления
 */
data class NewsListItem(
    val id:Int,
    val created: String,
    val updated: String,
    val map: Int? = 0,
)
