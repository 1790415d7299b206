package repository

import android.content.Context
import app.error.APIException
import app.prefs.DateUtils
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.news.News
import ru.cyvezo.transport.api.models.news.NewsInfo
import ru.cyvezo.transport.api.models.news.NewsPinnedListItem
import ru.cyvezo.transport.cache.news.NewsDao
import ru.cyvezo.transport.cache.news.NewsItemDB
import api.helpers.NewsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class NewsWorkerImpl(
    val newsHelper: NewsHelper,
    val newsDao: NewsDao
) : NewsWorker {

    // ──────────────────────────────────────────────────────────────────────
    // Private helpers
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Checks whether the title+description+category of [news] is under 2 000 000 bytes.
     */
    fun isWithinSizeLimit(news: News): Boolean {
        // Null title or category fields render as the text "null" in this concatenation. Size is
        // counted in bytes of the platform default charset, so multi-byte characters weigh more
        // than one each.
        val payload = news.title + news.description + news.category
        val bytes = payload.toByteArray()
        // The limit is strict: a payload of exactly 2 000 000 bytes counts as oversized.
        return bytes.size < 2_000_000
    }

    /**
     * Fetches a single news item from the API and returns a [News], or null on failure.
     */
    suspend fun fetchNewsItem(id: Int, pinned: Boolean): News? {
        return try {
            val response = newsHelper.getNews(id)
            // Status 0 and 7 are both accepted as success; any other status is treated as a
            // failure and gives null without throwing.
            if (response.status != 0 && response.status != 7)
                return null
            val news = response.data?.news ?: return null
            News(
                id,
                news.title,
                news.description,
                news.created,
                news.updated,
                pinned,
                false,
                news.map ?: 0,
                news.category ?: ""
            )
        } catch (e: Exception) {
            null
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // createNews — runs NewsGetOnlineAction on the IO dispatcher
    // ──────────────────────────────────────────────────────────────────────
    override suspend fun createNews(pageScope: Int, link: String, limit: Int, offset: Int) =
        withContext(Dispatchers.IO) {
            NewsGetOnlineAction(this@NewsWorkerImpl, pageScope, link, offset, limit).invoke()
        }

    // ──────────────────────────────────────────────────────────────────────
    // updateNews — runs NewsFetchCoroutine on the IO dispatcher
    // ──────────────────────────────────────────────────────────────────────
    override suspend fun updateNews(pageScope: Int, link: String, limit: Int, offset: Int) =
        withContext(Dispatchers.IO) {
            getNews(pageScope, link, offset, limit)
        }

    // ──────────────────────────────────────────────────────────────────────
    // createNewsWithMedia — runs NewsTitlesContinuation on the IO dispatcher
    // ──────────────────────────────────────────────────────────────────────
    override suspend fun createNewsWithMedia(
        idNews: Int,
        pageScope: Int,
        link: String,
        limit: Int,
        page: Int
    ) = withContext(Dispatchers.IO) {
        NewsTitlesContinuation(idNews, pageScope, page, limit, link, this@NewsWorkerImpl).invoke()
    }

    // ──────────────────────────────────────────────────────────────────────
    // readNews — marks the news item as read
    // ──────────────────────────────────────────────────────────────────────
    override suspend fun deleteNews(id: Int) {
        withContext(Dispatchers.IO) {
            newsDao.setReadForNews(id, true)
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // updatePinnedNews — fetch pinned list, update DB, fetch new pinned items
    // ──────────────────────────────────────────────────────────────────────
    override suspend fun markNewsRead(pageScope: Int, offset: Int, link: String) {
        withContext(Dispatchers.IO) {
            val response = newsHelper.getPinnedNewsList()

            // Unlike fetchNewsItem, a bad status on the pinned list throws, so no DB changes are
            // made when the list itself cannot be trusted.
            if (response.status != 0 && response.status != 7)
                throw APIException(response.status)

            val pinnedList: List<NewsPinnedListItem> =
                response.data?.newsPinnedList ?: emptyList()
            // An empty or missing list clears the pinned flags and returns early; the removal and
            // fetch steps below never run with an empty list.
            if (pinnedList.isEmpty()) {
                // no pinned news on server – clear all pinned flags
                newsDao.clearAllPinnedFlag(link, offset, pageScope)
                return@withContext
            }

            // remove pinned items no longer on server, then update pinned flags
            newsDao.removeAllNotActualPinnedNews(pinnedList, offset, link)
            newsDao.updatePinnedNewsFlags(pinnedList, offset, pageScope, link)

            // which pinned items are NOT yet in DB? fetch them from API
            val existingPinnedIds = newsDao.getPinnedNewsIds(link, offset, pageScope)
            val notInDb = pinnedList.filterNot { it.id in existingPinnedIds }

            // Each missing pinned item is fetched in its own child coroutine; a failed fetch
            // yields null rather than cancelling the others, and nulls are dropped after awaitAll.
            val deferredNews = notInDb.map { item ->
                async {
                    fetchNewsItem(item.id, true)
                }
            }

            // read cold-load cutoff from SharedPreferences; blank or unparsable = no cutoff
            val rawCutoff = App.context
                .getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("new_news_threshold", "")!!
            // A parse that yields no date, or a ParseException, both fall back to -1, which the
            // read check below treats as no cutoff.
            val coldLoadMs: Long = try {
                java.text.SimpleDateFormat(app.prefs.DateUtils.DatePatterns.SERVER_FULL)
                    .parse(rawCutoff)?.time ?: -1L
            } catch (pe: java.text.ParseException) { -1L }

            // Results arrive in pinnedList order, with failed fetches removed.
            val fetchedNews = deferredNews.awaitAll()
                .filterNotNull()

            // drop anything we already have in DB
            val newItems = fetchedNews.filter { news ->
                try {
                    val existing = newsDao.getNews(news.id, link, offset, pageScope)
                    existing.isNullOrEmpty()
                } catch (e: Exception) {
                    // A failed lookup counts the item as already present, so it is left out of the
                    // insert instead of risking a duplicate row.
                    false  // DB read failure: the item is skipped
                }
            }

            // Each item becomes exactly one row; oversized items are kept as placeholders instead
            // of being dropped, so their id is present in DB for the next pinned update.
            val dbItems = newItems.map { news ->
                if (isWithinSizeLimit(news)) {
                    val createdMs = app.prefs.DateUtils.parseToMillis(news.created)
                    val updatedMs = app.prefs.DateUtils.parseToMillis(news.updated)

                    // A positive cutoff marks any item created before it as read; a -1 cutoff
                    // (blank or unparsable setting) or a parse failure leaves the stored read
                    // status in charge, where one true row among the rows for this id is enough.
                    val isRead = if (coldLoadMs > 0 && createdMs < coldLoadMs)
                        true
                    else
                        newsDao.getNewsReadStatus(news.id).contains(true)

                    NewsItemDB(
                        news.id,
                        news.title,
                        news.description,
                        createdMs,
                        updatedMs,
                        link,
                        news.pinned,
                        isRead,
                        news.map,
                        pageScope,
                        news.category ?: ""
                    )
                } else {
                    // Oversized items skip DateUtils.parseToMillis and parse with the server
                    // pattern directly, so a malformed date becomes -1 rather than whatever
                    // parseToMillis returns.
                    val createdMs = try {
                        java.text.SimpleDateFormat(
                            app.prefs.DateUtils.DatePatterns.SERVER_FULL
                        ).parse(news.created)?.time ?: -1L
                    } catch (pe: java.text.ParseException) { -1L }
                    val updatedMs = try {
                        java.text.SimpleDateFormat(
                            app.prefs.DateUtils.DatePatterns.SERVER_FULL
                        ).parse(news.updated)?.time ?: -1L
                    } catch (pe: java.text.ParseException) { -1L }
                    // oversized items are stored without text and marked as read
                    NewsItemDB(
                        news.id,
                        "",
                        "",
                        createdMs,
                        updatedMs,
                        link,
                        news.pinned,
                        true,
                        news.map,
                        pageScope,
                        ""
                    )
                }
            }

            // One insert for the whole batch; an empty list reaches it when every item was already
            // stored or failed to fetch.
            newsDao.insertNews(dbItems)
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // getPinnedNewsTitles — returns the pinned news titles from DB
    // ──────────────────────────────────────────────────────────────────────
    override suspend fun getNewsList(pageScope: Int, limit: Int, link: String): List<NewsInfo> =
        withContext(Dispatchers.IO) {
            val pinnedNews = try {
                newsDao.getPinnedNewsTitles(link, limit, pageScope)
            } catch (e: Exception) {
                // A DB failure returns an empty list instead of propagating to the caller.
                return@withContext emptyList<NewsInfo>()
            }
            try {
                // Duplicate ids are collapsed keeping the first row, and rows with an empty title,
                // such as oversized placeholders, are hidden from the list.
                pinnedNews
                    .distinctBy { it.id }
                    .filter { it.title.isNotEmpty() }
                    .map { newsItem ->
                        val createdText = try {
                            // created holds epoch milliseconds, so a -1 stored for a bad date is
                            // formatted as one millisecond before the epoch rather than blank.
                            SimpleDateFormat(DateUtils.DatePatterns.SERVER_FULL).format(Date(newsItem.created))
                        } catch (pe: ParseException) {
                            ""
                        }
                        NewsInfo(
                            newsItem.id,
                            newsItem.title,
                            createdText,
                            newsItem.pinned,
                            newsItem.read,
                            newsItem.category ?: ""
                        )
                    }
            } catch (e: Exception) {
                emptyList<NewsInfo>()
            }
        }

    // ──────────────────────────────────────────────────────────────────────
    // getNewsPage — runs UpdateNewsCoroutine on the IO dispatcher
    // ──────────────────────────────────────────────────────────────────────
    override suspend fun getNewsPage(
        idNews: Int,
        pageScope: Int,
        link: String,
        limit: Int,
        page: Int
    ) {
        withContext(Dispatchers.IO) {
            updateNewsCoroutine(idNews, pageScope, link, page, limit)
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // unreadNewsAvailable — returns true when there are unread news items
    // ──────────────────────────────────────────────────────────────────────
    override suspend fun unreadNewsAvailable(pageScope: Int, limit: Int, link: String): Boolean =
        withContext(Dispatchers.IO) {
            val unread = newsDao.getUnreadNewsIds(link, limit, pageScope)
            // Only emptiness matters here; the ids are not used further.
            !unread.isEmpty()
        }
}
