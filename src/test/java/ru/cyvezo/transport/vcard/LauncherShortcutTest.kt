package ru.cyvezo.transport.vcard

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
}
