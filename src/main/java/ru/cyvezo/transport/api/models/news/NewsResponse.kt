/*
 * Holds a status code and an optional news item that is null by default.
 */
package ru.cyvezo.transport.api.models.news

data class NewsResponse(
    val status: Int,
    val news: NewsItem? = null,
)
