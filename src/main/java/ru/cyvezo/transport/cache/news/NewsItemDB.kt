/*
 * Room row for the news table, holding one news item with its text, timestamps and flags.
 */
package ru.cyvezo.transport.cache.news

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The generated nid is the primary key, so id is not required to be unique.
 */
@Entity(tableName = "news")
data class NewsItemDB(
    val id: Int,
    val title: String,
    val description: String,
    val created: Long,
    val updated: Long,
    val language: String,
    val pinned: Boolean,
    val read: Boolean,
    val map: Int,
    val region: Int,
    val category: String,
    @PrimaryKey(autoGenerate = true)
    val nid: Int = 0,
)
