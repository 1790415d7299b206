/*
 * Room DAO that caches FAQ entries, each query scoped by language, map and region. Reads return
 * rows sorted by weight, and inserts replace on conflict. removeAllNotActualFaqs brings the cache
 * in line with a server list. It first drops rows whose id the list lacks, then, for each item,
 * drops rows older than the item's parsed update time. The caller must then insert fresh copies.
 */
package ru.cyvezo.transport.cache.faq

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RewriteQueriesToDropUnusedColumns
import androidx.room.Transaction
import androidx.room.TypeConverters
import app.prefs.DateUtils
import ru.cyvezo.transport.api.models.faq.FaqListItem
import java.text.ParseException
import java.text.SimpleDateFormat

@Dao
abstract class FaqDao {

    @Query(
        "SELECT id FROM FaqItems" +
                " WHERE language = :language AND map = :map AND region = :region"
    )
    @TypeConverters(Converters::class)
    abstract suspend fun getAllFaqIds(language: String, map: Int, region: Int): List<Int>

    @RewriteQueriesToDropUnusedColumns
    @Query(
        "SELECT * FROM FaqItems" +
                " WHERE id = :id AND language = :language AND map = :map" +
                " AND region = :region ORDER BY weight"
    )
    @TypeConverters(Converters::class)
    abstract suspend fun getFaq(
        id: Int,
        language: String,
        map: Int,
        region: Int
    ): List<FaqItemDB>

    @Transaction
    @Query(
        "SELECT * FROM FaqItems" +
                " WHERE language = :language AND map = :map AND region = :region" +
                " ORDER BY weight"
    )
    @TypeConverters(Converters::class)
    abstract suspend fun getAllFaqs(language: String, map: Int, region: Int): List<FaqItemDB>

    @Query("DELETE FROM FaqItems WHERE language = :language AND map = :map AND region = :region")
    @TypeConverters(Converters::class)
    abstract suspend fun removeAllFaqs(language: String, map: Int, region: Int)

    /**
     * Keeps only the given ids within one language, map and region; rows in other scopes are
     * untouched.
     */
    @Query(
        "DELETE FROM FaqItems" +
                " WHERE language = :language AND map = :map AND region = :region" +
                " AND id NOT IN (:ids)"
    )
    @TypeConverters(Converters::class)
    abstract suspend fun removeAbsentFaqs(language: String, map: Int, region: Int, ids: List<Int>)

    /**
     * Not scoped by map or region, so an older copy of this id in the same language is removed
     * from every scope.
     */
    @Query("DELETE FROM FaqItems WHERE id = :id AND language = :language AND updated < :updated")
    abstract suspend fun removeNotActualFaq(id: Int, language: String, updated: Long)

    /**
     * Matches on id alone, so every row with this id changes, whatever its language, map or
     * region.
     */
    @Query("update FaqItems set weight = :weight where id = :id")
    @TypeConverters(Converters::class)
    abstract suspend fun updateFaqWeight(id: Int, weight: Int)

    /**
     * The only key is the generated fid, so an item with fid 0 gets a new row instead of replacing
     * one with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertFaq(faq: FaqItemDB)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertFaqs(faqs: List<FaqItemDB>)

    open suspend fun removeAllNotActualFaqs(oFaqs: List<FaqListItem>, map: Int, region: Int, language: String) {
        val ids = oFaqs.map { it.id }
        removeAbsentFaqs(language, map, region, ids)

        oFaqs.forEach { origin ->
            val id = origin.id
            val date = origin.updated
            // A new formatter is built for each item, with the default locale.
            val format = SimpleDateFormat(DateUtils.DatePatterns.SERVER_FULL)
            // An unparsable date counts as -1
            val updated = try {
                format.parse(date).time
            } catch (e: ParseException) {
                -1L
            }
            // Example: a row stored with updated 1000 and a server time of 2000 is deleted; with
            // -1, only rows below -1 go.
            removeNotActualFaq(id, language, updated)
        }
    }
}
