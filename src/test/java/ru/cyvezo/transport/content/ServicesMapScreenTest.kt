package ru.cyvezo.transport.content

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.ScreenTest
import ru.ps55.omka.R

/** J30 services and J31 service points at screen level. */
class ServicesMapScreenTest : ScreenTest() {
    /** J30: the services tab lists the server's services; one opens in the in-app web view on its page. */
    @Test
    fun servicesTab_opensServicePage() {
        val activity = startSignedIn()
        activity.selectServicesTab()
        await { activity.servicesFragment?.isVisible == true && activity.servicesFragment!!.servicesTable.childCount > 0 && !activity.loading }
        val services = activity.servicesFragment!!
        assertEquals(listOf("Timetable", "Route planner"), services.servicesTable.shownTexts())

        services.servicesTable.rowWith("Timetable")!!.performClick()
        await { services.webServiceFragment?.isVisible == true }
        val page = services.webServiceFragment!!.requireView().findViewById<WebView>(R.id.webView)
        assertEquals("${server.url}services/timetable", shadowOf(page).lastLoadedUrl)
        assertEquals("Timetable", activity.toolbarTitle.text.toString())
    }

    /**
     * J31 on a phone without the maps renderer: the map tab opens the map screen, whose view model holds
     * the chosen city's points from the cached server data. (The list, filter and city picker on top of
     * it do not show the points yet: see the report; MapJobTest covers the filter at view-model level.)
     */
    @Test
    fun mapTab_opensMapScreen_withTheCitysCachedPoints() {
        val activity = startSignedIn()
        activity.selectMapTab()
        await { activity.mapFragment?.isVisible == true }
        await { activity.mapFragment!!.viewModel.selectedMapItem.value?.tags?.size == 2 }
        assertEquals(setOf("Central kiosk", "Station kiosk"), activity.mapFragment!!.viewModel.selectedMapItem.value!!.tags.map { it.name }.toSet())
    }
}
