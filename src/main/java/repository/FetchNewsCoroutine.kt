/*
 * Fetches one listed news item by its id through fetchNewsItem, passing false.
 */
package repository

import ru.cyvezo.transport.api.models.news.NewsListItem

suspend fun NewsWorkerImpl.fetchNewsCoroutine(it: NewsListItem) = fetchNewsItem(it.id, false)
