package ru.cyvezo.transport.api.models.news

/**
 * Упоминание новости
 * @param id - идентификатор новости
 * @param title - заголовок новости
 * @param created - дата создания
 * @param pinned - прикреплена
 * @param read - прочитана
 */
data class NewsInfo(
    val id: Int,
    val title: String,
    val created: String,
    val pinned: Boolean,
    var read: Boolean,
    val category: String,
)
