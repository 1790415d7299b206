/*
 * Declares the Room database base class, whose abstract accessors each hand out one DAO for a
 * cached data set; Room generates their implementations when the database is built.
 */
package ru.cyvezo.transport.cache

import androidx.room.RoomDatabase
import ru.cyvezo.transport.cache.banner.BannerDao
import ru.cyvezo.transport.cache.cardprofile.CardProfileDao
import ru.cyvezo.transport.cache.faq.FaqDao
import ru.cyvezo.transport.cache.map.MapDao
import ru.cyvezo.transport.cache.news.NewsDao
import ru.cyvezo.transport.cache.sync.SyncDao

abstract class AppDatabase : RoomDatabase() {
    abstract fun bannerDao(): BannerDao
    abstract fun newsDao(): NewsDao
    abstract fun faqDao(): FaqDao
    abstract fun mapDao(): MapDao
    abstract fun cardProfileDao(): CardProfileDao
    abstract fun syncDao(): SyncDao
}
