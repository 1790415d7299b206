/*
 * Reads and writes cached card profiles in a Room table scoped by region and language. The
 * getProfiles overloads run the same select by region alone, by region and language, or by a set
 * of ids within that scope. getProfile returns a list because id is not the row key.
 */
package ru.cyvezo.transport.cache.cardprofile

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
abstract class CardProfileDao {

    @Query("select * from cardProfile where `region`=:region and `language`=:language")
    abstract suspend fun getProfiles(
        language: String,
        region: Int
    ): List<CardProfileItemDB>

    @Query("select * from cardProfile where `region`=:region")
    abstract suspend fun getProfiles(
        region: Int
    ): List<CardProfileItemDB>

    @Query("select * from cardProfile where `id`=:id and `region`=:region and `language`=:language")
    abstract suspend fun getProfile(
        id: Int,
        language: String,
        region: Int
    ): List<CardProfileItemDB>

    @Query("select * from cardProfile where `id` in (:ids) and `region`=:region and `language`=:language")
    abstract suspend fun getProfiles(
        ids: List<Int>,
        language: String,
        region: Int
    ): List<CardProfileItemDB>

    /**
     * Filters only by region, so rows of every language in the region are removed when their id is
     * not in ids.
     */
    @Query("delete from cardProfile where region = :region and id not in (:ids)")
    abstract suspend fun removeAbsentProfiles(region: Int, ids: List<Int>)

    @Query("delete from cardProfile where id = :id and language = :language and region = :region")
    abstract suspend fun removeProfile(id: Int, language: String, region: Int)

    @Insert
    abstract suspend fun insertProfile(profile: CardProfileItemDB)

    @Insert
    abstract suspend fun insertProfiles(profiles: List<CardProfileItemDB>)

}
