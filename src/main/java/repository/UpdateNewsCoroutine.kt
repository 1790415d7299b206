/*
 * Refreshes the cached news for one mode, type, page and minPrice from the server list. It prunes
 * stale cache rows, fetches details in parallel only for ids not yet cached, and turns each result
 * into a NewsItemDB row with a read flag. It then inserts those rows and, for mode 0, sets
 * FeatureFlags.newsAllowed from what the cache now holds. Status 0 or 7 counts as success; any
 * other status throws APIException.
 */
package repository

import android.content.Context
import app.error.APIException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import ru.cyvezo.transport.App
import ru.cyvezo.transport.cache.news.NewsItemDB
import app.prefs.DateUtils.DatePatterns
import app.prefs.FeatureFlags
import app.prefs.Logging
import java.text.ParseException
import java.text.SimpleDateFormat

internal suspend fun NewsWorkerImpl.updateNewsCoroutine(
    mode: Int,
    pinnedFlag: Int,
    type: String,
    page: Int,
    minPrice: Int
) {
    val resp = newsHelper.getNewsList(mode, pinnedFlag)

    if (resp.status == 0 || resp.status == 7) {

        val newFound = resp.data?.newsList ?: emptyList()
        // The read threshold comes from the "settings" preferences. Any value that fails to parse
        // becomes -1, which turns off the threshold rule below.
        val timeThreshold = App.context
            .getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("new_news_threshold", "")!!.let {
                try {
                    SimpleDateFormat(DatePatterns.SERVER_FULL).parse(it)!!.time
                } catch (e: ParseException) {
                    -1L
                }
            }

        // An empty server list only prunes outdated rows. Nothing is inserted and newsAllowed
        // keeps its previous value.
        if (newFound.isEmpty()) {
            newsDao.removeOutdatedNews(mode, type, page, minPrice)
            return
        }

        // The last argument is true only in mode 0.
        newsDao.removeAllNotActualNews(newFound, page, minPrice, type, mode == 0)

        Logging.log("BIG_PICTURE_TEST", "getAllNewsIds", false)
        var foundIds = newsDao.getAllNewsIds(type, page, minPrice)
        // Any error here is swallowed, so foundIds keeps the first query result.
        try {
            // Duplicate ids in the cache: drop outdated entries and reload the ids
            if (foundIds.distinct().size != foundIds.size) {
                newsDao.removeOutdatedNews(mode, type, page, minPrice)
                foundIds = newsDao.getAllNewsIds(type, page, minPrice)
            }
        } catch (e: Exception) {
        }

        // coroutineScope waits for every async fetch. If one fetch fails, its siblings are
        // cancelled and the error leaves this method. filterNotNull drops fetches that returned
        // null.
        val fetched = coroutineScope {
            val notObserved = newFound.filter { it.id !in foundIds }
                .map { async { fetchNewsCoroutine(it) } }
            Logging.log("BIG_PICTURE_TEST", "insertNews", false)
            notObserved.awaitAll()
        }.filterNotNull()

        // Keep only the news that are not stored yet
        val freshList = fetched.filter {
            Logging.log("BIG_PICTURE_TEST", "getNews", false)
            try {
                // A lookup error excludes the item, so it is not inserted.
                newsDao.getNews(it.id, type, page, minPrice).isNullOrEmpty()
            } catch (e: Exception) {
                false
            }
        }

        // A created or updated date that cannot be parsed is stored as -1.
        val readyItems = freshList.map {
            val created = try {
                SimpleDateFormat(DatePatterns.SERVER_FULL).parse(it.created)!!.time
            } catch (e: ParseException) {
                -1L
            }
            val updated = try {
                SimpleDateFormat(DatePatterns.SERVER_FULL).parse(it.updated)!!.time
            } catch (e: ParseException) {
                -1L
            }
            // Items that fail the size check are stored with an empty title, description and
            // category, and are marked read.
            if (isWithinSizeLimit(it)) {
                // Example: with threshold T, an item created at T-1 is marked read outright, while
                // one created at T keeps its stored status. An unparsed created date of -1 is
                // always below a positive T, so that item is marked read.
                val isRead = if (timeThreshold > 0L) {
                    Logging.log("BIG_PICTURE_TEST", "getNewsReadStatus-Threshold", false)
                    // News created before the threshold count as already read
                    if (created >= timeThreshold) {
                        // The item counts as read if any stored row for this id is marked read.
                        newsDao.getNewsReadStatus(it.id).contains(true)
                    } else {
                        true
                    }
                } else {
                    Logging.log("BIG_PICTURE_TEST", "getNewsReadStatus", false)
                    newsDao.getNewsReadStatus(it.id).contains(true)
                }
                NewsItemDB(
                    it.id,
                    it.title,
                    it.description,
                    created,
                    updated,
                    type,
                    it.pinned,
                    isRead,
                    it.map,
                    minPrice,
                    it.category ?: ""
                )
            } else {
                NewsItemDB(
                    it.id,
                    "",
                    "",
                    created,
                    updated,
                    type,
                    it.pinned,
                    true,
                    it.map,
                    minPrice,
                    ""
                )
            }
        }
        newsDao.insertNews(readyItems)

        try {
            // newsAllowed is true only if the cache holds ids for this type, page and minPrice
            // after the insert. A query error sets it to false.
            if (mode == 0) {
                Logging.log("BIG_PICTURE_TEST", "updateNewsCacheAvailable", false)
                FeatureFlags.newsAllowed = try {
                    val currentNewsList = newsDao.getAllNewsIds(type, page, minPrice)
                    if (currentNewsList.isNotEmpty()) {
                        true
                    } else {
                        false
                    }
                } catch (e: Exception) {
                    false
                }
                Logging.log("BIG_PICTURE_TEST", "updateNewsCacheAvailable-complete", false)
            }
        } catch (e: Exception) {
            // Updating the cache availability flag is best effort
        }

    } else {
        throw APIException(resp.status)
    }
}
