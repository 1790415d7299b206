package ru.cyvezo.transport.cache.faq

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * updated holds epoch milliseconds and is compared against the server date to spot stale rows.
 */
@Entity(tableName = "FaqItems")
data class FaqItemDB(
    val id: Int,
    val title: String,
    val answer: String,
    val language: String,
    val updated: Long,
    val map: Int,
    val region: Int,
    val weight: Int,
    @PrimaryKey(autoGenerate = true)
    val fid: Long = 0
)
