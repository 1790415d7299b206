package ru.cyvezo.transport.content

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.view.View
import androidx.core.view.GravityCompat
import com.google.android.gms.maps.internal.StubGoogleMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.cyvezo.transport.ScreenTest
import ru.ps55.omka.R
import stubs.server.ShadowGooglePlayServicesUtilLight
import stubs.server.StubPlayServices

/** Service points on a phone with Google Play services: the map screen's marker map (renderer stand-in) and its point sheet, with the distance from the device's location. */
@Config(shadows = [ShadowGooglePlayServicesUtilLight::class])
class GoogleMapScreenTest : ScreenTest() {
    @Test
    fun mapTab_showsPointsAsMarkers_markerOpensPointSheetWithRoute() {
        StubPlayServices.install()
        StubPlayServices.location = Location("fused").apply { latitude = 54.98; longitude = 73.38 }
        val activity = startSignedIn()
        activity.selectMapTab()
        await { StubGoogleMap.last?.markers?.size == 2 && activity.mapFragment?.location != null }
        val map = StubGoogleMap.last!!
        assertEquals(setOf("Central kiosk", "Station kiosk"), map.markers.map { it.title }.toSet())

        // The toolbar's List and Map switch between the points' list and the map, its Filter opens the filter.
        val screen = activity.mapFragment!!
        val bar = { id: Int -> screen.menu.findItem(id).actionView!! }
        assertFalse(screen.listView.isShown) // the map first
        tap(bar(R.id.listIconMenu))
        assertTrue(screen.listView.isShown)
        tap(bar(R.id.mapIconMenu))
        assertFalse(screen.listView.isShown)
        tap(bar(R.id.filterIconMenu))
        val frame = activity.window.decorView.run { Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) }
        await { activity.window.decorView.draw(frame); screen.drawer!!.isDrawerOpen(GravityCompat.END) } // the drawer slides in as frames are drawn

        map.tap(map.markers.first { it.title == "Station kiosk" })
        await { screen.servicePointSheet?.isVisible == true }
        val sheet = screen.servicePointSheet!!
        assertEquals(listOf("1.1 km", "Station kiosk", "2 Rail street"), listOf(sheet.distText, sheet.name, sheet.address).map { it.text.toString() })

        tap(sheet.requireView().findViewById<View>(R.id.bottomTagDistLogo))
        val route = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "geo:0,0?q=54.99,73.38", route.action to route.data.toString())
    }
}
