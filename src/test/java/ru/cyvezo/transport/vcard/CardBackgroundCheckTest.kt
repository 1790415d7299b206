package ru.cyvezo.transport.vcard

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import app.ui2.enter
import cards.CardsCheckKeys
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.cyvezo.transport.AppComponentImpl
import ru.cyvezo.transport.appWorker
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.workmanager.VirtualCardBackgroundUpdateWorkManager

/** The background card check (the periodic work an issue enqueues), run by WorkManager while no activity is alive. */
class CardBackgroundCheckTest : VirtualCardTest() {
    @Test
    fun runWithTheAppClosedRefreshesTheCardAndWarnsAfterALongGap() {
        val vid = cardOnPhone()
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(CardsCheckKeys.BACKGROUND_CARDS_CHECK).get().size) // enqueued with the card
        leave()
        val cards = (app.generatedComponent() as AppComponentImpl).virtualCipurseCardWorkerProvider.get()
        val statusTime = cards.getCardLastStatusTime(vid)
        Settings.putLong("settings", "virtual-card-last-background-check", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(151)) // the previous run
        val worker = appWorker(app, VirtualCardBackgroundUpdateWorkManager::class.java.name) as CoroutineWorker
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertTrue(cards.getCardLastStatusTime(vid) > statusTime) // the card's status was asked again
        assertTrue(System.currentTimeMillis() - Settings.getLong("settings", "virtual-card-last-background-check") < TimeUnit.MINUTES.toMillis(1))
        assertTrue(Settings.getPrefs("settings").getBoolean("virtual-card-background-warning-required", false))
    }

    /** With a PIN set and the session gone with the process, a run logs in from the stored control value; the PIN still guards the next start. */
    @Test
    fun runAfterTheProcessEndedLogsInWithAPinAndThePinStillGuardsTheStart() {
        val activity = issueAndPay()
        val vid = activate(activity, number())
        activity.goToPinpadFragment(8901, true)
        await { activity.pinpadFragment?.isVisible == true }
        repeat(2) { activity.pinpadFragment!!.enter("2580") }
        leave()
        SessionStore.userId = 0 // a fresh process: no session in memory
        SessionStore.ctrlMagic = null
        CryptoUtils.cachedValue = null
        val cards = (app.generatedComponent() as AppComponentImpl).virtualCipurseCardWorkerProvider.get()
        val statusTime = cards.getCardLastStatusTime(vid)
        runBlocking { (appWorker(app, VirtualCardBackgroundUpdateWorkManager::class.java.name) as CoroutineWorker).doWork() }
        assertTrue(cards.getCardLastStatusTime(vid) > statusTime) // logged in and asked the card's status again
        CryptoUtils.cachedValue = null // the next start
        val next = launch()
        await { next.pinpadFragment?.isVisible == true }
        assertEquals(8900, next.pinpadFragment!!.actionFragment)
    }
}
