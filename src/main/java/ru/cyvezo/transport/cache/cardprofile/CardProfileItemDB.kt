package ru.cyvezo.transport.cache.cardprofile

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per profile, language and region; `pid` is the generated key, so `id` can repeat.
 */
@Entity(tableName = "cardProfile")
data class CardProfileItemDB(
    val id: Int,
    val name: String,
    val period: Int,
    val issuePrice: Int,
    val extendPrice: Int,
    val color: Int,
    val language: String,
    val region: Int,
    @PrimaryKey(autoGenerate = true)
    val pid: Long = 0
)
