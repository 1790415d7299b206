/*
 * Holds a subset of the news row's columns, leaving out description, updated, language, map and
 * region.
 */
package ru.cyvezo.transport.cache.news

data class NewsListItemDB(
    val id: Int,
    val title: String,
    val created: Long,
    val pinned: Boolean,
    val read: Boolean,
    val category: String,
)
