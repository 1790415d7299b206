/*
 * Room row for the syncs table. Each row records one time for a number, sector and region, with a
 * generated sid as key.
 */
package ru.cyvezo.transport.cache.sync

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "syncs")
data class SyncItemDB(
    val number: String,
    val sector: Int,
    val time: Long,
    val region: Int,
    @PrimaryKey(autoGenerate = true)
    val sid: Long = 0,
)
