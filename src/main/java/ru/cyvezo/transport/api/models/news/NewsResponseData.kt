/*
 * Wraps a single news item that must always be present.
 */
package ru.cyvezo.transport.api.models.news

data class NewsResponseData(
    val news: NewsItem,
)
