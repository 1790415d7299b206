/*
 * Wraps a list of news items that cannot be null.
 */
package ru.cyvezo.transport.api.models.news

data class NewsListResponseData(
    val newsList: List<NewsListItem>,
)
