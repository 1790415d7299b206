/*
 * Caches banners in a Room table where each row is scoped by language, map and region. Reads,
 * inserts and bulk deletes use that scope, and removeAllNotActualBanners syncs the cache with a
 * server response through removeAbsentBanners and removeNotActualBanner.
 */
package ru.cyvezo.transport.cache.banner

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import ru.cyvezo.transport.api.models.banner.BannerListItem
import app.prefs.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat

@Dao
abstract class BannerDao {

    @Query("select * from banner where `language`=:language and `map`=:map and `region`=:region")
    abstract suspend fun getAllBanners(language: String, map: Int, region: Int): List<BannerItemDB>

    @Query("select id from banner where `language`=:language and `map`=:map and `region`=:region")
    abstract suspend fun getAllBannerIds(language: String, map: Int, region: Int): List<Int>

    @Query("delete from banner where `language`=:language and `map`=:map and `region`=:region and id not in (:ids)")
    abstract suspend fun removeAbsentBanners(language: String, map: Int, region: Int, ids: List<Int>)

    /**
     * Works in two passes: first it deletes scoped rows whose id is absent from the response,
     * then, for each response item, it deletes rows with that id and language whose stored updated
     * value is greater than the parsed server time.
     */
    open suspend fun removeAllNotActualBanners(
        response: List<BannerListItem>,
        map: Int,
        region: Int,
        language: String
    ) {
        val ids = ArrayList<Int>(response.size)
        for (bannerResponseItem in response) {
            ids += bannerResponseItem.id
        }
        removeAbsentBanners(language, map, region, ids)
        for (bannerResponseItem in response) {
            val id = bannerResponseItem.id
            val updated = bannerResponseItem.updated
            val format =
                SimpleDateFormat(DateUtils.DatePatterns.SERVER_FULL)
            // Stays -1 when parsing fails, so the delete then matches every row of that id and
            // language with updated above -1.
            var time: Long = -1
            try {
                val date = format.parse(updated)
                time = date.time
            } catch (e: ParseException) {
                // an unparseable date leaves the time at -1
            }
            removeNotActualBanner(id, language, time)
        }
    }

    @Insert
    abstract suspend fun insertBanner(banner: BannerItemDB)

    @Insert
    abstract suspend fun insertBanners(banners: List<BannerItemDB>)

    @Query("delete from banner where `id`=:id and `language`=:language and `updated`>:updated")
    abstract suspend fun removeNotActualBanner(id: Int, language: String, updated: Long)

    /**
     * Matches by id only, so every row sharing this id gets the weight, whatever its language, map
     * or region.
     */
    @Query("update banner set `weight`=:weight where `id`=:id")
    abstract suspend fun updateBannerWeight(id: Int, weight: Int)

    @Query("delete from banner where `language`=:language and `map`=:map and `region`=:region")
    abstract suspend fun removeAllBanners(language: String, map: Int, region: Int)

}
