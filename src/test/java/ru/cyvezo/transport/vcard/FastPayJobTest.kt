package ru.cyvezo.transport.vcard

import adapters.CardListAdapter
import android.content.Intent
import app.prefs.SessionStore
import app.ui2.enter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.ScreenTest
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.utils.Settings

/** The fast-pay screen that a card's launcher shortcut (and widget) opens. */
class FastPayJobTest : ScreenTest() {
    /** A PIN-secured user's shortcut: the PIN pad first, then the card screen (a card unknown to the phone opens it too). */
    @Test
    fun shortcut_asksForThePin_thenShowsTheCard() {
        val main = startSignedIn()
        main.goToPinpadFragment(8901, true)
        await { main.pinpadFragment?.isVisible == true }
        main.pinpadFragment!!.enter("2580")
        main.pinpadFragment!!.enter("2580")
        SessionStore.ctrlMagic = null // the app was left: the key is sealed again

        // VirtualCardShortcutHelper's shortcut intent
        val shortcut = Intent(app, FastPayActivity::class.java).setPackage(app.packageName).setAction(Intent.ACTION_VIEW).putExtra("shortcut", "v1")
        val fastPay = start(FastPayActivity::class.java, shortcut)
        await { fastPay.pinpadFragment?.isVisible == true }
        fastPay.pinpadFragment!!.enter("2580")
        await { fastPay.virtualCardFragment?.isVisible == true }
        // the fast-pay carousel: no card on the phone yet, so its one page is the issue page
        await { (fastPay.virtualCardFragment!!.cardScroller.adapter as CardListAdapter).itemList == listOf("new") }
    }

    /** A partner app's card number (after its cardActivate) that is not on the phone: the full app opens instead. */
    @Test
    fun partnersCardNumberNotOnThePhone_opensTheFullApp() {
        startSignedIn()
        val partner = Intent().setClassName(app.packageName, FastPayActivity::class.java.name).putExtra("region", 55).putExtra("card_number", "1234567890")
        assertTrue(app.packageManager.getActivityInfo(partner.component!!, 0).exported) // other apps may start it
        val fastPay = start(FastPayActivity::class.java, partner)
        assertEquals(NewMainActivity::class.java.name, shadowOf(fastPay).nextStartedActivity.component!!.className)
    }

    /** A partner app's cold start with another region the server offers switches the session to it; an unknown region switches nothing. */
    @Test
    fun partnersRegion_onAColdStart_switchesTheSession() {
        startSignedIn()
        leave()
        val partner = { region: Int -> Intent().setClassName(app.packageName, FastPayActivity::class.java.name).putExtra("region", region).putExtra("card_number", "1234567890") }
        start(FastPayActivity::class.java, partner(99))
        assertEquals(55, SessionStore.region)
        leave()
        start(FastPayActivity::class.java, partner(43))
        assertEquals(43, SessionStore.region)
        assertEquals(43, Settings.getInt("settings", "region", 0))
    }
}
