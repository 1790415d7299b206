/*
 * Fetches a single news item online, refreshes its row in the news cache for the given key, page
 * and size limit, and returns the fetched model. Timestamps are stored as epoch milliseconds, and
 * items failing isWithinSizeLimit are cached without title, description or category.
 */
package repository

import java.text.ParseException
import java.text.SimpleDateFormat
import app.prefs.DateUtils
import ru.cyvezo.transport.api.models.news.News
import ru.cyvezo.transport.cache.news.NewsItemDB

class NewsGetOnlineAction(
    private val repository: NewsWorkerImpl,
    private val newsId: Int,
    private val cacheKey: String,
    private val page: Int,
    private val cacheMaxSize: Int
) {
    suspend operator fun invoke(): News? {
        // A null fetch returns before the cache is touched, so the existing row survives.
        val newsModel = repository.fetchNewsItem(newsId, false) ?: return null

        // Removal comes before the lookup; if a row still matches newsModel.id afterwards, nothing
        // is inserted.
        repository.newsDao.removeNews(newsId, cacheKey, page, cacheMaxSize)
        // A failed cache lookup leaves the item uncached
        val isNotCached = try {
            repository.newsDao.getNews(newsModel.id, cacheKey, page, cacheMaxSize).isNullOrEmpty()
        } catch (e: Exception) { false }

        if (isNotCached) {
            val createdTs = parseDateTime(newsModel.created)
            val updatedTs = parseDateTime(newsModel.updated)
            val item = if (repository.isWithinSizeLimit(newsModel)) {
                NewsItemDB(
                    newsModel.id, newsModel.title, newsModel.description, createdTs, updatedTs,
                    cacheKey, newsModel.pinned, false,
                    newsModel.map, cacheMaxSize,
                    newsModel.category ?: ""
                )
            } else {
                // Oversized items keep only the id, dates, pinned flag and map.
                NewsItemDB(
                    newsModel.id, "", "", createdTs, updatedTs,
                    cacheKey, newsModel.pinned, false,
                    newsModel.map, cacheMaxSize,
                    ""
                )
            }
            repository.newsDao.insertNews(item)
        }
        return newsModel
    }

    private fun parseDateTime(dateStr: String): Long {
        return try {
            val sdf = SimpleDateFormat(DateUtils.DatePatterns.SERVER_FULL)
            // parse throws ParseException on input it cannot read, so a malformed date is stored
            // as -1.
            sdf.parse(dateStr)!!.time
        } catch (e: ParseException) { -1L }
    }
}
