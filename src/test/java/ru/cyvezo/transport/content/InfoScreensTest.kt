package ru.cyvezo.transport.content

import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.ScreenTest
import ru.ps55.omka.R

/** J27 about and J28 support contacts at screen level. */
class InfoScreensTest : ScreenTest() {
    /** J27/J28: about shows the server's page; support shows its contacts and a tap on the phone dials. */
    @Test
    fun about_showsServerPage_supportPhoneDials() {
        val activity = startSignedIn()
        activity.handleDrawerItem(16)
        await { activity.aboutFragment?.isVisible == true }
        val about = activity.aboutFragment!!.requireView().findViewById<WebView>(R.id.webView)
        assertTrue(shadowOf(about).lastLoadDataWithBaseURL.data.contains("Transport card service."))

        activity.handleDrawerItem(17)
        await { activity.supportFragment?.isVisible == true }
        val support = activity.supportFragment!!
        assertTrue(support.requireView().shownTexts().containsAll(listOf("+70000000000", "support@example.org", "https://example.org")))
        support.phoneText.performClick()
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+70000000000", dial.dataString)
    }
}
