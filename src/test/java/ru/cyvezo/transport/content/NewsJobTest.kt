package ru.cyvezo.transport.content

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import adapters.NewsPageSource
import androidx.paging.PagingSource
import app.prefs.SessionStore
import app.ui.CheckUnreadNewsCoroutine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity
import ru.cyvezo.transport.fragment.NewsFragmentViewModel
import ru.cyvezo.transport.fragment.NewsIconsViewModel
import ru.cyvezo.transport.fragment.NewsViewModel

/** News: the list and the pinned list from the server, opening an article, and the unread badge. */
@RunWith(RobolectricTestRunner::class)
class NewsJobTest {
    private lateinit var stand: Stand

    @Before
    fun setUp() {
        stand = Stand()
    }

    @After
    fun tearDown() = stand.stop()

    @Test
    fun newsListPinnedOpenMarksReadAndClearsTheBadge() {
        // An earlier start left the "new news" threshold: only news created after it counts as unread.
        stand.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("new_news_threshold", "20261125000000").commit()
        runBlocking { stand.registry.apiSessionWorker.checkSession() }
        SessionStore.city = 1 // the city the map update chose; news of map 1 and of every map (0) show
        val activity = Robolectric.buildActivity(CardWidgetShortcutConfigureActivity::class.java).create().get()
        val news = ViewModelProvider(activity)[NewsViewModel::class.java]
        news.update()
        awaitMain { news.loading.value == false && news.news.value != null }
        assertEquals(listOf(3, 2, 1), news.news.value!!.map { it.id })
        assertEquals(listOf(2), news.archivedNews.value!!.map { it.id })
        assertEquals(listOf(false, true, true), news.news.value!!.map { it.read })

        val badge = ViewModelProvider(activity)[NewsIconsViewModel::class.java]
        awaitMain { badge.isVisible.value == true }

        val article = ViewModelProvider(activity)[NewsFragmentViewModel::class.java]
        article.newsInfo(3)
        awaitMain { article.isLoading.value == false && article.news.value != null }
        assertEquals("Holiday timetable", article.news.value!!.title)
        assertEquals("<p>Buses run on the Sunday timetable.</p>", article.news.value!!.description)

        runBlocking { CheckUnreadNewsCoroutine(badge).run() }
        assertEquals(false, badge.isVisible.value)
    }

    @Test
    fun newsPagesFollowTheIdCursor() {
        SessionStore.city = 1
        val source = NewsPageSource(stand.registry)
        val first = runBlocking { source.load(PagingSource.LoadParams.Refresh(null, 2, false)) } as PagingSource.LoadResult.Page
        assertEquals(listOf(3, 2), first.data.map { it.id })
        assertEquals(2, first.nextKey)
        val next = runBlocking { source.load(PagingSource.LoadParams.Append(2, 2, false)) } as PagingSource.LoadResult.Page
        assertEquals(listOf(1), next.data.map { it.id })
        assertEquals(null, next.nextKey)
    }
}
