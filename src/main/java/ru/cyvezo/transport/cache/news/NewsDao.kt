/*
 * Room data-access object for the cached news table, where many statements are scoped to a login,
 * a userId and a regionId column bound from a parameter named type. Abstract members are SQL
 * inserts, updates, deletes and paged selects that Room generates. The open @Transaction methods
 * combine them to reconcile the cache with lists of NewsListItem or NewsPinnedListItem. Each one
 * first reads current ids or timestamps, then issues per-row updates or deletes inside one
 * transaction, so the whole pass commits or rolls back together. Server dates are strings parsed
 * with SimpleDateFormat into epoch milliseconds and compared with the stored created and updated
 * values.
 */
package ru.cyvezo.transport.cache.news

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import ru.cyvezo.transport.api.models.news.NewsListItem
import ru.cyvezo.transport.api.models.news.NewsPinnedListItem
import app.prefs.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat

/**
 * Abstract class rather than interface so the open methods can hold Kotlin logic that Room wraps
 * in a transaction around the generated queries.
 */
@Dao
abstract class NewsDao {
    /**
     * Добавить список новостей
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertNews(list: List<NewsItemDB>)

    /**
     * Добавить одну новость
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertNews(news: NewsItemDB)

    /**
     * Удалить одну новость по id
     */
    @Query("DELETE FROM news " +
            "WHERE id = :id " +
            "AND login = :login " +
            "AND userId = :userId " +
            "AND regionId = :type")
    /**
     * Deletes at most the row matching all four values, so an id cached under another login, user
     * or region is left untouched.
     */
    abstract suspend fun removeNews(id: Int, login: String, userId: Int, type: Int)

    /**
     * Удалить все новости
     */
    @Query("DELETE FROM news " +
            "WHERE login = :login " +
            "AND userId = :userId " +
            "AND regionId = :type")
    abstract suspend fun removeAllNews(login: String, userId: Int, type: Int)

    /**
     * Удалить все новости
     */
    @Query("DELETE FROM news")
    abstract suspend fun removeAllNews()

    /**
     * Поставить / убрать признак прочитанности новости
     */
    @Query("UPDATE news SET read = :read WHERE id = :id")
    abstract suspend fun setReadForNews(id: Int, read: Boolean)

    /**
     * Поставить / убрать признак закрепленности новости
     */
    @Query("UPDATE news SET pinned = :pinned " +
            "WHERE id = :id " +
            "AND login = :login " +
            "AND userId = :userId " +
            "AND regionId = :type")
    /**
     * Unlike setReadForNews, which matches by id alone, this update only touches rows in the given
     * login, user and region.
     */
    abstract suspend fun setPinnedForNews(id: Int, pinned: Boolean, login: String, userId: Int, type: Int)

    /**
     * Сбросить закрепленность всех новостей
     */
    @Transaction
    open suspend fun clearAllPinnedFlag(login: String, userId: Int, type: Int) {
        // Each pinned id is reset one at a time with the same scope; an empty id list reaches the
        // elvis return and nothing is written.
        getPinnedNewsIds(login, userId, type)
            .takeIf { it.isNotEmpty() }
            ?.forEach { setPinnedForNews(it, false, login, userId, type) }
            ?: return
    }

    /**
     * Апдейт закрепленности всех новостей по списку
     */
    @Transaction
    open suspend fun updatePinnedNewsFlags(list: List<NewsPinnedListItem>, userId: Int, type: Int, login: String) {
        // Diffs the cached pinned set against the server list, e.g. cached [1,2] and server [2,3]
        // sets 3 to pinned and 1 to unpinned, leaving 2 alone.
        val currentIds = getPinnedNewsIds(login, userId, type)
        val newIds = list.map { it.id }

        // Add new pinned
        newIds.filter { !currentIds.contains(it) }
            .forEach {
                // An id from the list that is not cached matches no row, so this update changes
                // nothing for it.
                setPinnedForNews(it, true, login, userId, type)
            }

        // Remove outdated pinned
        currentIds.filter { !newIds.contains(it) }
            .forEach {
                setPinnedForNews(it, false, login, userId, type)
            }
    }

    /**
     * Удалить неактуальные новости
     */
    @Transaction
    open suspend fun removeAllNotActualNews(
        list: List<NewsListItem>,
        userId: Int,
        type: Int,
        login: String,
        fullActual: Boolean = false
    ) {
        // Удалить версии новостей с бэка более старшими, чем текущие в кэше
        list.forEach {
            // Deletes the cached copy when its stored updated is older than the server's, so a
            // later insert can store the fresh version; a date that fails to parse gives -1, which
            // matches only rows whose updated is below -1.
            removeNotActualNews(
                id = it.id,
                login = login,
                updated = try {
                    // A new SimpleDateFormat is built per item, and it parses in the device's
                    // default time zone.
                    SimpleDateFormat(DateUtils.DatePatterns.SERVER_FULL).parse(it.updated).time
                } catch (e: ParseException) {
                    -1L
                }
            )
        }

        // Удалить промежуточные новости (пропущены в списке, присланном с бэка)
        list.takeIf { it.isNotEmpty() } ?: return
        // 0 - значение еще не найдено
        var minCreated = 0L
        // The 0 sentinel marks minCreated as not yet set; maxCreated starts at 0 so any positive
        // timestamp replaces it.
        var maxCreated = 0L
        list.forEach {
            val created = try {
                SimpleDateFormat(DateUtils.DatePatterns.SERVER_FULL).parse(it.created).time
            } catch (e: ParseException) {
                -1L
            }
            // Trace for created values 300, 100, 200: the first sets min and max to 300, the
            // second lowers min to 100, the third changes neither, giving min 100 and max 300.
            if (created > maxCreated) maxCreated = created
            // A parse failure yields -1, which is below any set minimum, so such an item drags
            // minCreated down to -1.
            if (created < minCreated || minCreated == 0L) minCreated = created
        }

        // With fullActual the upper bound is Long.MAX_VALUE, so any absent row newer than the
        // oldest received item is deleted, not only those between the received dates.
        if (fullActual) {
            removeAbsentNews(
                login = login,
                userId = userId,
                type = type,
                ids = list.map { it.id },
                minCreated = minCreated,
                maxCreated = Long.MAX_VALUE
            )
        } else {
            // Only absent rows strictly between the oldest and newest received created times go,
            // e.g. min 100 and max 300 delete an unlisted row created at 250 but keep ones at 100
            // or 300.
            removeAbsentNews(
                login = login,
                userId = userId,
                type = type,
                ids = list.map { it.id },
                minCreated = minCreated,
                maxCreated = maxCreated
            )
        }
    }

    /**
     * Only version refresh is done for pinned items; no absent-row removal or pinned-flag change
     * happens here.
     */
    @Transaction
    open suspend fun removeAllNotActualPinnedNews(list: List<NewsPinnedListItem>, userId: Int, login: String) {
        list.forEach {
            // This delete filters by id and login only, so userId is not part of the match.
            removeNotActualNews(
                id = it.id,
                login = login,
                updated = try {
                    SimpleDateFormat(DateUtils.DatePatterns.SERVER_FULL).parse(it.updated).time
                } catch (e: ParseException) {
                    -1L
                }
            )
        }
    }

    /**
     * Удалить устаревшие новости, выйдя за лимит хранения
     */
    @Transaction
    open suspend fun removeOutdatedNews(limit: Int, login: String, type: Int, userId: Int) {
        // An empty cache for these arguments ends the method before any delete is attempted.
        getAllNewsIds(login, type, userId)
            .takeIf { it.isNotEmpty() }
            ?: return

        // A limit of zero skips the offset query and clears rows through removeAllNews instead.
        if (limit == 0) {
            removeAllNews(login, type, userId)
            return
        }

        // Gets the newest created time beyond the first limit rows, e.g. limit 2 over 500, 400,
        // 300, 200 returns [300, 200] and first() picks 300.
        val minCreated = getNewsCreated(limit, login, type, userId)
            .takeIf { it.isNotEmpty() } // only if has news older than has to be left to remove it
            ?.first()
            ?: return

        // Deletes every row with created at or below that boundary, so ties go too: limit 2 over
        // 500, 300, 300 removes both 300 rows and keeps one.
        removeNewsOlderWhen(limit, login, type, userId, minCreated)
    }

    // ----- QUERIES -----

    /**
     * Получить список заголовков новостей
     */
    @Query("SELECT id, title FROM news " +
            "WHERE login = :login " +
            "AND userId = :userId " +
            "AND regionId = :type " +
            "AND pinned = 0 " +
            "ORDER BY created DESC " +
            "LIMIT :count " +
            "OFFSET :offset")
    /**
     * Paged by LIMIT and OFFSET over created descending; pinned rows are excluded so they can be
     * listed separately through getPinnedNewsTitles.
     */
    abstract suspend fun getNewsTitles(userId: Int, type: Int, login: String, count: Int, offset: Int): List<NewsListItemDB>

    /**
     * Получить все новости
     */
    @Query("SELECT * FROM news " +
            "WHERE login = :login " +
            "AND userId = :userId " +
            "AND regionId = :type " +
            "ORDER BY created DESC " +
            "LIMIT :count " +
            "OFFSET :offset")
    /**
     * Returns full rows, pinned or not, newest first, for one login, user and region.
     */
    abstract suspend fun getAllNews(userId: Int, type: Int, login: String, count: Int, offset: Int): List<NewsItemDB>

    /**
     * Получить все новости
     */
    @Query("SELECT * FROM news " +
            "WHERE login = :login " +
            "AND userId = :userId " +
            "ORDER BY created DESC " +
            "LIMIT :count " +
            "OFFSET :offset")
    /**
     * Same ordering and paging but across every regionId for the login and user.
     */
    abstract suspend fun getAllNews(userId: Int, login: String, count: Int, offset: Int): List<NewsItemDB>

    /**
     * Получить все новости
     */
    @Query("SELECT * FROM news " +
            "WHERE login = :login " +
            "AND userId = :userId " +
            "ORDER BY created DESC " +
            "LIMIT :count " +
            "OFFSET :offset")
    abstract suspend fun getNews(userId: Int, login: String, count: Int, offset: Int): List<NewsItemDB>

    /**
     * Получить прочитанность новости
     */
    @Query("SELECT read FROM news " +
            "WHERE id = :id")
    /**
     * Returns a list so a missing id gives an empty result instead of a null or an error.
     */
    abstract suspend fun getNewsReadStatus(id: Int): List<Boolean>

    /**
     * Получить список заголовков всех новостей
     */
    @Query("SELECT id, title FROM news " +
            "WHERE login = :login " +
            "AND userId = :userId " +
            "ORDER BY created DESC " +
            "LIMIT :count " +
            "OFFSET :offset")
    abstract suspend fun getNewsTitles(userId: Int, login: String, count: Int, offset: Int): List<NewsListItemDB>

    /**
     * Получить все незакрепленные новости
     */
    @Query("SELECT * FROM news " +
            "WHERE login = :login " +
            "AND userId = :userId " +
            "AND regionId = :type " +
            "AND pinned = 0 " +
            "ORDER BY created DESC " +
            "LIMIT :count " +
            "OFFSET :offset")
    abstract suspend fun getNotPinnedNews(userId: Int, type: Int, login: String, count: Int, offset: Int): List<NewsItemDB>

    /**
     * Получить все незакрепленные новости
     */
    @Query("SELECT * FROM news " +
            "WHERE login = :login " +
            "AND userId = :userId " +
            "AND pinned = 0 " +
            "ORDER BY created DESC " +
            "LIMIT :count " +
            "OFFSET :offset")
    abstract suspend fun getNotPinnedNews(userId: Int, login: String, count: Int, offset: Int): List<NewsItemDB>

    /**
     * Получить список заголовков закрепленных новостей
     */
    @Query("SELECT id, title FROM news " +
            "WHERE login = :login " +
            "AND userId = :userId " +
            "AND regionId = :type " +
            "AND pinned = 1 " +
            "ORDER BY created DESC")
    /**
     * Not paged, so every pinned title in the scope is returned at once.
     */
    abstract suspend fun getPinnedNewsTitles(login: String, userId: Int, type: Int): List<NewsListItemDB>

    /**
     * Получить все непрочитанные новости
     */
    @Query("SELECT id FROM news " +
            "WHERE login = :login " +
            "AND userId = :userId " +
            "AND regionId = :type " +
            "AND read = 0")
    /**
     * The read column is compared with 0, so Room's Boolean storage as integer is assumed.
     */
    abstract suspend fun getUnreadNewsIds(login: String, userId: Int, type: Int): List<Int>

    /**
     * Получить id всех новостей
     */
    @Query("SELECT id FROM news " +
            "WHERE login = :login " +
            "AND userId = :userId " +
            "AND regionId = :type")
    abstract suspend fun getAllNewsIds(login: String, userId: Int, type: Int): List<Int>

    /**
     * Получить все закрепленные новости
     */
    @Query("SELECT * FROM news " +
            "WHERE login = :login " +
            "AND userId = :userId " +
            "AND regionId = :type " +
            "AND pinned = 1")
    abstract suspend fun getPinnedNews(login: String, userId: Int, type: Int): List<NewsItemDB>

    /**
     * Получить id всех закрепленных новостей
     */
    @Query("SELECT id FROM news " +
            "WHERE login = :login " +
            "AND userId = :userId " +
            "AND regionId = :type " +
            "AND pinned = 1")
    /**
     * Used by clearAllPinnedFlag and updatePinnedNewsFlags as the current pinned set before they
     * change flags.
     */
    abstract suspend fun getPinnedNewsIds(login: String, userId: Int, type: Int): List<Int>

    /**
     * Получить дату публикации для первой новости, выходящей за лимит хранения
     */
    @Query("SELECT created FROM news " +
            "WHERE login = :login " +
            "AND userId = :userId " +
            "AND regionId = :type " +
            "ORDER BY created DESC " +
            "LIMIT -1 " +
            "OFFSET :limit")
    /**
     * In SQLite LIMIT -1 means no upper bound, so every created value after the first limit rows
     * is returned, newest first.
     */
    abstract suspend fun getNewsCreated(limit: Int, login: String, type: Int, userId: Int): List<Long>

    /**
     * Удалить неактуальные новости
     */
    @Query("DELETE FROM news " +
            "WHERE id = :id " +
            "AND login = :login " +
            "AND updated < :updated")
    /**
     * Strict less-than means an equal updated time keeps the cached row.
     */
    abstract suspend fun removeNotActualNews(id: Int, login: String, updated: Long)

    /**
     * Удалить отсутствующие новости
     */
    @Query("DELETE FROM news " +
            "WHERE login = :login " +
            "AND regionId = :type " +
            "AND userId = :userId " +
            "AND id not in (:ids) " +
            "AND created > :minCreated " +
            "AND created < :maxCreated")
    /**
     * Room expands ids into one bound value per element; callers pass a non-empty list because
     * removeAllNotActualNews returns early on an empty one.
     */
    abstract suspend fun removeAbsentNews(login: String, userId: Int, type: Int, ids: List<Int>, minCreated: Long, maxCreated: Long)

    /**
     * Удалить новости старше переданной даты
     */
    @Query("DELETE FROM news " +
            "WHERE login = :login " +
            "AND userId = :userId " +
            "AND regionId = :type " +
            "AND created <= :minCreated")
    /**
     * The limit argument is accepted but the statement filters only on scope and minCreated.
     */
    abstract suspend fun removeNewsOlderWhen(limit: Int, login: String, type: Int, userId: Int, minCreated: Long)
}
