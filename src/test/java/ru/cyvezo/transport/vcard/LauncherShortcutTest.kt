package ru.cyvezo.transport.vcard

import adapters.CardListAdapter
import androidx.core.content.pm.ShortcutManagerCompat
import app.prefs.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.cyvezo.transport.activity.FastPayActivity

/** Launcher shortcuts per card: a card put on the phone gets its dynamic shortcut, which opens fast pay for it. */
class LauncherShortcutTest : VirtualCardTest() {
    @Test
    fun cardOnThePhoneGetsItsLauncherShortcut() {
        val vid = cardOnPhone()
        await { ShortcutManagerCompat.getDynamicShortcuts(app).isNotEmpty() }
        val shortcut = ShortcutManagerCompat.getDynamicShortcuts(app).single()
        assertEquals(vid, shortcut.id)
        assertEquals(server.user(SessionStore.userId)!!.cards.single()["number"].asString, shortcut.shortLabel.toString())
        assertEquals(FastPayActivity::class.java.name, shortcut.intent.component!!.className)
        assertEquals(vid, shortcut.intent.getStringExtra("shortcut"))
    }

    /** With two cards, the user last looked at the first; the second's shortcut opens fast pay on the second. */
    @Test
    fun shortcutOpensFastPayOnItsCard() {
        val activity = issueAndPay()
        val first = activate(activity, number())
        activity.selectHomeTab()
        issue(activity)
        val second = activate(activity, number())
        tab(activity)!!.cardScroller.currentItem = pages(tab(activity)).indexOf(first)
        await { ShortcutManagerCompat.getDynamicShortcuts(app).size == 2 }
        leave()
        val fastPay = start(FastPayActivity::class.java, ShortcutManagerCompat.getDynamicShortcuts(app).single { it.id == second }.intent)
        val pager = { fastPay.virtualCardFragment?.takeIf { it.isVisible }?.cardScroller }
        await { (pager()?.adapter as? CardListAdapter)?.itemList == listOf(first, second, "new") && pager()!!.currentItem == 1 }
        await { fastPay.virtualCardFragment!!.buttonBalance.isShown }
        tap(fastPay.virtualCardFragment!!.buttonBalance) // Check balance: the card's balance page
        await { fastPay.balanceFragment?.isVisible == true }
    }
}
