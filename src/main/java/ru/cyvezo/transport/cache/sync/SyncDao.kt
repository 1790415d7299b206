/*
 * Stores sync times in the syncs table for each number, sector and region combination, reads them
 * back, and deletes entries older than a cutoff.
 */
package ru.cyvezo.transport.cache.sync

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
abstract class SyncDao {
    /**
     * Returns every matching row, not only the newest, and an empty list when nothing is stored
     * for that combination.
     */
    @Query("SELECT * FROM syncs where number = :number and sector = :sector and region = :region")
    abstract suspend fun getLastSyncTimeout(number: String, sector: Int, region: Int): List<SyncItemDB>

    @Insert
    abstract suspend fun insertSync(sync: SyncItemDB)

    @Query("DELETE FROM syncs where time < :time and number = :number and sector = :sector and region = :region")
    abstract suspend fun removeOldSyncs(time: Long, number: String, sector: Int, region: Int)

    /**
     * Unlike the overload above, this deletes old rows for all combinations.
     */
    @Query("DELETE FROM syncs where time < :time")
    abstract suspend fun removeOldSyncs(time: Long)
}
