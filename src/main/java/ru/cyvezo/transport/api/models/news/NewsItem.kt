package ru.cyvezo.transport.api.models.news

/**
 * Информация о новости
 * @param title - заголовок новости
 * @param description - описание новости
 * @param created - дата создания
 * @param updated - дата обновления
 * @param pinned - прикреплена
 */
data class NewsItem(
    val title:String,
    val description:String,
    val created: String,
    val updated: String,
    val pinned: Int,
    val map: Int? = 0,
    val category: String? = "",
)
