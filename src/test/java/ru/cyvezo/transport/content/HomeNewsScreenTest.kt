package ru.cyvezo.transport.content

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.webkit.WebView
import app.ui2.refreshNewsCounter
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.ScreenTest
import ru.cyvezo.transport.fragment.NewsIconsViewModel
import androidx.lifecycle.ViewModelProvider
import ru.ps55.omka.R

/** The texts a user sees under [this] (shown text views, in layout order). */
fun View.shownTexts(): List<String> = when {
    !isShown -> emptyList()
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).shownTexts() }
    else -> emptyList()
}

/** The shown child of [this] list whose texts hold [text]. */
fun ViewGroup.rowWith(text: String): View? = (0 until childCount).map { getChildAt(it) }.firstOrNull { text in it.shownTexts() }

/** Home and news at screen level. */
class HomeNewsScreenTest : ScreenTest() {
    /** Home shows the server's banner and pinned news; the news hot link opens the news list, and Service points the map tab. */
    @Test
    fun home_showsBannerAndPinnedNews_newsHotLinkOpensNews() {
        val activity = startSignedIn()
        val home = activity.homeFragment!!.requireView()
        await { home.shownTexts().containsAll(listOf("Virtual card", "Pay by phone", "New fares")) }

        val hotLinks = home.findViewById<GridView>(R.id.hotLinkTable)
        // a tile the grid hands back for another position shows that position's link
        val recycled = hotLinks.adapter.getView(1, hotLinks.adapter.getView(0, null, hotLinks), hotLinks)
        assertEquals(hotLinks.getChildAt(1).findViewById<TextView>(R.id.serviceName).text, recycled.findViewById<TextView>(R.id.serviceName).text)
        hotLinks.rowWith(activity.getString(R.string.homeHotlinkNewsTitle))!!.findViewById<View>(R.id.serviceCard).performClick()
        await { activity.newsListFragment?.isVisible == true }

        activity.selectHomeTab() // back on home, scrolled down to Service points
        await { activity.homeFragment?.isVisible == true }
        val points = activity.homeFragment!!.requireView().findViewById<View>(R.id.locationButton)
        points.requestRectangleOnScreen(Rect(0, 0, points.width, points.height), true)
        tap(points)
        await { activity.mapFragment?.isVisible == true }
    }

    /** The drawer's news shows the server's list; a tap opens the article, and the unread badge goes, from home's toolbar too. */
    @Test
    fun newsList_opensArticle_andClearsUnreadBadge() {
        // An earlier start left the "new news" threshold: news created after it are unread.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("new_news_threshold", "20261125000000").commit()
        val activity = startSignedIn()
        val badge = ViewModelProvider(activity)[NewsIconsViewModel::class.java]
        await { badge.isVisible.value == true && activity.toolbarHomeNewsIconHolder.isShown }
        activity.handleDrawerItem(14)
        val list = { activity.newsListFragment!!.recyclerView }
        await { activity.newsListFragment?.isVisible == true && list().childCount == 3 && !activity.loading }
        assertEquals(listOf("Holiday timetable", "New fares", "Service started"),
            (0 until 3).map { list().getChildAt(it).findViewById<TextView>(R.id.newsTitle).text.toString() })

        list().rowWith("Holiday timetable")!!.performClick()
        await { activity.newsFragment?.isVisible == true && activity.newsFragment!!.requireView().shownTexts().contains("Holiday timetable") }
        val article = shadowOf(activity.newsFragment!!.requireView().findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL
        assertTrue(article.data.contains("Buses run on the Sunday timetable."))
        // the app's recount of the news icon; the read mark is stored just after the article shows
        await { activity.newsListFragment!!.refreshNewsCounter(); badge.isVisible.value == false }
        activity.bottomNavigation.selectedItemId = activity.homeItemId
        await { activity.homeFragment?.isVisible == true && !activity.toolbarHomeNewsIconHolder.isShown }
    }
}
