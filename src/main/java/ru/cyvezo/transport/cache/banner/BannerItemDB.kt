package ru.cyvezo.transport.cache.banner

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * `id` is not unique: one banner is stored once per language, map and region, keyed by the
 * generated `bid`.
 */
@Entity(tableName = "banner")
data class BannerItemDB(
    val id: Int,
    val title: String,
    val subtitle: String,
    val picture: String,
    val url: String,
    val language: String,
    val updated: Long,
    val map: Int,
    val region: Int,
    val weight: Int,
    @PrimaryKey(autoGenerate = true)
    val bid: Long = 0
)
