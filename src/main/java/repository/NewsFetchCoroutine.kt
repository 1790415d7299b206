/*
 * Extends NewsWorkerImpl to load a page of news rows from its newsDao. It maps each row to a News
 * model, reformatting the server-format created and updated dates and using an empty category when
 * null. Only the first mapped item is returned, and an empty page or any exception gives null.
 */
package repository

import ru.cyvezo.transport.api.models.news.News
import app.prefs.DateUtils

suspend fun NewsWorkerImpl.getNews(pageIndex: Int, languageCode: String, pageSize: Int, pageCount: Int): News? {
    return try {
        val nh = newsDao.getNews(pageIndex, languageCode, pageSize, pageCount)
        val newsList = nh.map {
            News(
                id = it.id,
                title = it.title,
                description = it.description,
                created = it.created.toPrettyDate(DateUtils.DatePatterns.SERVER_FULL),
                updated = it.updated.toPrettyDate(DateUtils.DatePatterns.SERVER_FULL),
                pinned = it.pinned,
                read = it.read,
                map = it.map,
                category = it.category ?: ""
            )
        }
        newsList.firstOrNull()
    } catch (ignored: Exception) {
        null
    }
}
