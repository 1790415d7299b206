/*
 * Opens the app's Room database on Robolectric with the same file name and builder settings, and
 * checks the DAO queries against small fixed data sets: page order and filters for news,
 * feature-group filtering for map tags, per-region and per-language card profiles, age cut-offs
 * for sync rows, and weight order and pruning for FAQs. Each test gets a database from @Before,
 * and @After closes it. DAO calls run inside runBlocking.
 */
package ru.cyvezo.transport.cache

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.cyvezo.transport.api.models.faq.FaqListItem
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.map.MapFeature
import ru.cyvezo.transport.cache.cardprofile.CardProfileItemDB
import ru.cyvezo.transport.cache.faq.FaqItemDB
import ru.cyvezo.transport.cache.map.MapFeatureItemDB
import ru.cyvezo.transport.cache.map.MapItemDB
import ru.cyvezo.transport.cache.map.MapTagItemDB
import ru.cyvezo.transport.cache.map.MapTagRefItemDB
import ru.cyvezo.transport.cache.news.NewsItemDB
import ru.cyvezo.transport.cache.sync.SyncItemDB

/**
 * The app's Room database, opened the way AppComponentImpl builds it, with each DAO a job uses.
 */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {

    private lateinit var db: AppDatabase

    @Before
    fun open() {
        // fallbackToDestructiveMigration makes a schema version mismatch drop and recreate the
        // tables instead of failing to open.
        db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java, "app_db")
            .fallbackToDestructiveMigration().build()
    }

    @After
    fun close() = db.close()

    /**
     * Builds a news row whose text fields derive from id, in language "ru". Between calls, only
     * pinned and map vary.
     */
    private fun news(id: Int, pinned: Boolean = false, map: Int = 0) =
        NewsItemDB(id, "t$id", "d$id", 1000L + id, 2000L, "ru", pinned, false, map, 7, "c")

    @Test
    fun newsPagesByIdDescending() = runBlocking {
        val dao = db.newsDao()
        // Rows 1 to 5 are on map 0, row 6 on map 3, and row 9 is pinned.
        dao.insertNews((1..5).map { news(it) } + news(6, map = 3) + news(9, pinned = true))
        // First page of three, then the page after id 4; map 0 rows count for every map.
        assertEquals(listOf(9, 5, 4), dao.getAllNews(3, "ru", 2, 7).map { it.id })
        // On map 2, row 6 is left out. The page after id 4 with two rows gives 3 and 2.
        assertEquals(listOf(3, 2), dao.getAllNews(4, 2, "ru", 2, 7).map { it.id })
        // On map 3, row 6 joins the map 0 rows while pinned 9 is left out. Two rows are asked for,
        // giving 6 and 5.
        assertEquals(listOf(6, 5), dao.getNotPinnedNews(2, "ru", 3, 7).map { it.id })
        assertEquals(listOf(9), dao.getPinnedNewsIds("ru", 2, 7))
        // Clearing the flag leaves row 9 stored but no longer pinned.
        dao.clearAllPinnedFlag("ru", 2, 7)
        assertEquals(emptyList<Int>(), dao.getPinnedNewsIds("ru", 2, 7))
    }

    @Test
    fun mapRegionsThenTagsFilteredByFeatureGroup() = runBlocking {
        val dao = db.mapDao()
        dao.addNewAndremoveAllNotActualRegions(listOf(RegionItem(7, "Region", 2)), "ru")
        assertEquals(listOf(7 to 2), dao.getAllRegions("ru").map { it.id to it.batch })
        // The generated row id of the map becomes the parent of the tags inserted next.
        val mid = dao.insertMap(MapItemDB(11, "Map", "ru", 0L, 7, 0))
        val tagA = dao.insertTag(MapTagItemDB("A", "addr", "", 55.0, 73.0, true, mid))
        val tagB = dao.insertTag(MapTagItemDB("B", "addr", "", 55.1, 73.1, true, mid))
        val fid3 = dao.insertFeature(MapFeatureItemDB(3, "f3", true, true, 1, 0L))
        val fid4 = dao.insertFeature(MapFeatureItemDB(4, "f4", true, true, 2, 0L))
        // Tag A has features from groups 1 and 2. Tag B has only the group 1 feature.
        dao.insertTagRefs(listOf(MapTagRefItemDB(tagA, fid3), MapTagRefItemDB(tagA, fid4), MapTagRefItemDB(tagB, fid3)))

        fun feature(id: Int, group: Int) = MapFeature(id, group, "f$id", true, true)
        // A null feature list applies no filter.
        assertEquals(listOf("A", "B"), dao.getTags(11, "ru", null).map { it.name })
        // Only group 1 is asked for, and both tags have feature 3.
        assertEquals(listOf("A", "B"), dao.getTags(11, "ru", listOf(feature(3, 1))).map { it.name })
        // A tag needs a feature of every group asked for.
        assertEquals(listOf("A"), dao.getTags(11, "ru", listOf(feature(3, 1), feature(4, 2))).map { it.name })
        // Tag A's two linked features come back as 3 and 4.
        assertEquals(listOf(3, 4), dao.getTagFeatures(tagA))
    }

    @Test
    fun cardProfilesPerRegionAndLanguage() = runBlocking {
        val dao = db.cardProfileDao()
        // Profile 2 is stored once per language, and profile 3 belongs to region 8.
        dao.insertProfiles(listOf(
            CardProfileItemDB(1, "One", 30, 100, 50, 2, "ru", 7),
            CardProfileItemDB(2, "Two", 30, 100, 50, 2, "ru", 7),
            CardProfileItemDB(2, "Two", 30, 100, 50, 2, "en", 7),
            CardProfileItemDB(3, "Three", 30, 100, 50, 2, "ru", 8),
        ))
        // For "ru" in region 7, profile 2 comes back before profile 1.
        assertEquals(listOf(2, 1), dao.getProfiles("ru", 7).map { it.id })
        // Asking for ids 2 and 3 in region 7 drops 3, which is in region 8, so only "Two" is
        // returned.
        assertEquals(listOf("Two"), dao.getProfiles(listOf(2, 3), "ru", 7).map { it.name })
        // Keeps only profile 1 in region 7, removing both language rows of profile 2.
        dao.removeAbsentProfiles(7, listOf(1))
        assertEquals(listOf(1), dao.getProfiles(7).map { it.id })
        // Region 8 is untouched by a prune for region 7.
        assertEquals(listOf(3), dao.getProfiles(8).map { it.id })
    }

    @Test
    fun syncTimeoutKeepsOnlyRecentRows() = runBlocking {
        val dao = db.syncDao()
        val now = System.currentTimeMillis()
        // This row is two hours old. The next one is current.
        dao.insertSync(SyncItemDB("123", 2, now - 7_200_000, 7))
        dao.insertSync(SyncItemDB("456", 2, now, 7))
        // With a key given, only that key's rows older than an hour go. Key 456 is current, so
        // both rows stay.
        dao.removeOldSyncs(now - 3_600_000, "456", 2, 7) // one key's old rows: none
        assertEquals(1, dao.getLastSyncTimeout("123", 2, 7).size)
        assertEquals(1, dao.getLastSyncTimeout("456", 2, 7).size)
        // Without a key, every row older than an hour is removed, which drops 123.
        dao.removeOldSyncs(now - 3_600_000)
        assertTrue(dao.getLastSyncTimeout("123", 2, 7).isEmpty())
        assertEquals(1, dao.getLastSyncTimeout("456", 2, 7).size)
        // A different second value finds nothing for the same key.
        assertTrue(dao.getLastSyncTimeout("456", 1, 7).isEmpty())
    }

    @Test
    fun faqsReadInWeightOrderAndDropNotActual() = runBlocking {
        val dao = db.faqDao()
        dao.insertFaqs(listOf(
            FaqItemDB(1, "q1", "a1", "ru", 0L, 0, 7, 2),
            FaqItemDB(2, "q2", "a2", "ru", Long.MAX_VALUE, 0, 7, 1),
            FaqItemDB(3, "q3", "a3", "ru", 0L, 0, 7, 3),
        ))
        // Reading the last constructor values 2, 1, 3 as weights, setting 1 to weight 0 orders the
        // rows 1, 2, 3.
        dao.updateFaqWeight(1, 0)
        assertEquals(listOf(1, 2, 3), dao.getAllFaqs("ru", 0, 7).map { it.id })
        // 3 is gone from the server list, 1 is older than the server's copy.
        dao.removeAllNotActualFaqs(listOf(FaqListItem(1, "20250101000000"), FaqListItem(2, "20250101000000")), 0, 7, "ru")
        // Row 2's stored time is Long.MAX_VALUE, so it never counts as older than the server's
        // copy.
        assertEquals(listOf(2), dao.getAllFaqIds("ru", 0, 7))
    }
}
