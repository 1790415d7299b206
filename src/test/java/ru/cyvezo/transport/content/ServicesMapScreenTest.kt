package ru.cyvezo.transport.content

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.CityBottomSheetFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.ScreenTest
import ru.ps55.omka.R

/** Services and service points at screen level. */
class ServicesMapScreenTest : ScreenTest() {
    /** The services tab lists the server's services; one opens in the in-app web view on its page. */
    @Test
    fun servicesTab_opensServicePage() {
        val activity = startSignedIn()
        activity.selectServicesTab()
        await { activity.servicesFragment?.isVisible == true && activity.servicesFragment!!.servicesTable.childCount > 0 && !activity.loading }
        val services = activity.servicesFragment!!
        assertEquals(listOf("Timetable", "Route planner"), services.servicesTable.shownTexts())
        // a row scrolled out of the grid comes back for the other service: it shows that one
        val recycled = services.adapter.getView(1, services.adapter.getView(0, null, services.servicesTable), services.servicesTable)
        assertEquals("Route planner", recycled.findViewById<TextView>(R.id.serviceName).text.toString())

        tap(services.servicesTable.rowWith("Timetable")!!)
        await { services.webServiceFragment?.isVisible == true }
        val page = services.webServiceFragment!!.requireView().findViewById<WebView>(R.id.webView)
        assertEquals("${server.url}services/timetable", shadowOf(page).lastLoadedUrl)
        assertEquals("Timetable", activity.toolbarTitle.text.toString())
        assertTrue("the page has no room", (page.parent as View).height - page.top > 0) // (a WebView is 0x0 here: judged by its frame)
        assertEquals(listOf("Timetable", activity.getString(R.string.menuClose)), activity.toolbar.shownTexts()) // one title, and the page's Close
    }

    /** Service points on a phone without the maps renderer: the map tab opens the map screen's list of the chosen city's points. */
    @Test
    fun mapTab_listsTheCitysServicePoints() {
        val activity = startSignedIn()
        activity.selectMapTab()
        await { activity.mapFragment?.isVisible == true }
        val map = activity.mapFragment!!
        val list = map.requireView().findViewById<RecyclerView>(R.id.serviceList)
        await { map.listView.visibility == View.VISIBLE && list.childCount == 2 }
        assertTrue(list.shownTexts().containsAll(listOf("Central kiosk", "Station kiosk")))
        assertEquals(2, list.shownTexts().count { it == activity.getString(R.string.servicePointGotoMap) }) // each point's link to the map
    }

    /** Another city chosen in the map's city picker stays, with its own points, also after the tab is left and opened again. */
    @Test
    fun mapCityPicker_keepsTheChosenCity() {
        serveTwoCities()
        val activity = startSignedIn()
        activity.selectMapTab()
        val list = { activity.mapFragment!!.requireView().findViewById<RecyclerView>(R.id.serviceList) }
        await { activity.mapFragment?.isVisible == true && list().shownTexts().contains("Central kiosk") }
        val map = activity.mapFragment!!
        tap(map.citySelectArrow)
        var sheet: CityBottomSheetFragment? = null
        await { sheet = map.childFragmentManager.findFragmentByTag("CityBottomSheetDialogFragment") as CityBottomSheetFragment?; sheet?.isVisible == true }
        sheet!!.recyclerView.apply { measure(0, 0); layout(0, 0, 1000, 1000) }.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val town = { activity.mapFragment?.isVisible == true && activity.mapFragment!!.cityName.text.toString() == "Town" && list().shownTexts().contains("Town kiosk") }
        await(town)

        activity.selectServicesTab()
        await { activity.servicesFragment?.isVisible == true }
        activity.selectMapTab()
        await(town)
    }
}
