package ru.cyvezo.transport.api.models.news

/**
 * Новость
 * @param id - идентификатор новости
 * @param title - заголовок новости
 * @param description - описание новости
 * @param created - дата создания
 * @param updated - дата обновления
 * @param pinned - прикреплена
 * @param read - прочитана
 */
data class News(
    val id: Int,
    val title: String,
    val description: String,
    val created: String,
    val updated: String,
    val pinned: Boolean,
    var read: Boolean,
    val map: Int,
    val category: String,
)
