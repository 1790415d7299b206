package ru.cyvezo.transport.vcard

import androidx.work.CoroutineWorker
import app.prefs.SessionStore
import app.ui.VirtualCardContinueBottomSheet
import kotlinx.coroutines.runBlocking
import org.junit.Test
import ru.cyvezo.transport.appWorker
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus
import ru.cyvezo.transport.workmanager.VirtualCardBackgroundUpdateWorkManager
import ru.ps55.omka.R

/** Extend an expired virtual card from its page. */
class VirtualCardExtendTest : VirtualCardTest() {
    /**
     * A card whose validity ended (its next status check brings the end date) shows "Extend" on its page; the extend
     * sheet opens billing's page for the card, and once billing confirms the payment the card is valid again.
     */
    @Test
    fun expiredCardIsExtendedFromItsPage() {
        val vid = cardOnPhone()
        val card = server.user(SessionStore.userId)!!.cards.single()
        server.endCard(card["id"].asInt, "20260101000000")
        leave() // the app is closed
        runBlocking { (appWorker(app, VirtualCardBackgroundUpdateWorkManager::class.java.name) as CoroutineWorker).doWork() } // the periodic check
        val activity = reopenCardTab(vid)
        val screen = tab(activity)!!
        await { screen.buttonWarning.isShown && screen.buttonWarning.text.toString() == activity.getString(R.string.virtualCardExtendButton) }
        screen.buttonWarning.performClick()
        var sheet: VirtualCardContinueBottomSheet? = null
        await {
            sheet = screen.childFragmentManager.findFragmentByTag("VirtualCardContinueBottomSheetDialogFragment") as? VirtualCardContinueBottomSheet
            sheet?.isVisible == true
        }
        val before = activity.virtualCardIssueFragment
        tap(sheet!!.button) // the price (the card's profile, with its colour, is fetched on its own: it carries the extension price) and the pay methods
        tap(sheet!!.sbpPaymethod)
        tap(sheet!!.button) // pay
        billing(activity, before)
        server.markPaid(card["id"].asInt) // billing confirms the payment
        await { activity.virtualCardViewModel.getExpDateStatus(vid) == VirtualCardExpDateStatus.AVAILABLE && tab(activity)?.buttonBalance?.isShown == true }
    }
}
