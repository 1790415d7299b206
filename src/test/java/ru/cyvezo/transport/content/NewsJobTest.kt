/*
 * Loads news pages straight from NewsPageSource against Stand's stub server, checking that the
 * next key follows the ids. A refresh with no key and a load size of 2 gives ids 3 and 2 with next
 * key 2, the last id on the page. An append with key 2 gives the rest, id 1, and a null next key,
 * which ends paging.
 */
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

/** News paging (the list, article and badge at screen level: HomeNewsScreenTest). */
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
    fun newsPagesFollowTheIdCursor() {
        SessionStore.city = 1
        val source = NewsPageSource(stand.registry)
        // The cast to Page throws if the source returns an error result, which fails the test.
        val first = runBlocking { source.load(PagingSource.LoadParams.Refresh(null, 2, false)) } as PagingSource.LoadResult.Page
        assertEquals(listOf(3, 2), first.data.map { it.id })
        assertEquals(2, first.nextKey)
        val next = runBlocking { source.load(PagingSource.LoadParams.Append(2, 2, false)) } as PagingSource.LoadResult.Page
        assertEquals(listOf(1), next.data.map { it.id })
        assertEquals(null, next.nextKey)
    }
}
