package ru.cyvezo.transport.vcard

import android.os.Looper
import android.widget.TextView
import app.prefs.SessionStore
import app.ui.CardBalanceFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R
import snackbar.SnackbarManager

/** The virtual card on its screen: balance request, top up, card details. */
class VirtualCardBalanceTest : VirtualCardTest() {
    private val activity get() = App.currentActivity as NewMainActivity
    private val cardTab get() = activity.transportCardFragment!!

    private fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /** The card page's balance button, then the balance page once shown. */
    private fun requestBalance(): CardBalanceFragment {
        await { tab(activity)?.buttonBalance?.isShown == true }
        tap(tab(activity)!!.buttonBalance)
        await { cardTab.balanceFragment?.isVisible == true }
        return cardTab.balanceFragment!!
    }

    /** The card page's balance button asks the server for the card's sectors; the balance page shows each, with the card's number. */
    @Test
    fun balanceButton_showsTheCardsBalance() {
        cardOnPhone()
        val number = server.user(SessionStore.userId)!!.cards.single()["number"].asString
        val page = requestBalance()
        assertEquals(number.chunked(3).joinToString(" "), page.requireView().findViewById<TextView>(R.id.cardNumber).text.toString().trim())
        assertEquals(listOf("Balance 0.00", "Balance 0.00"), balances(page))
    }

    /**
     * Top up from the balance page's wallet: amount, purchase, billing's page (unpaid: the waiting screen polls);
     * once paid the balance page comes back, and the card's next balance request writes the top-up to it.
     */
    @Test
    fun topUp_waitsWhileUnpaid_andIsWrittenToTheCardOncePaid() {
        cardOnPhone()
        topUpUnpaid(cardTab, sectorPage(requestBalance(), 0).findViewById(R.id.addText))

        server.markPaid(cardTab.sharedModel.createdOperation!!.id)
        idle(Duration.ofSeconds(12))
        await { cardTab.balanceFragment?.isVisible == true }
        cardTab.handleBack() // back to the card
        assertEquals(listOf("Balance 100.00", "Balance 0.00"), balances(requestBalance())) // the other sector keeps its own
    }

    /** Two cards on the phone: each card's balance page is its own, and a top-up of the first is written to the first (the second keeps 0). */
    @Test
    fun twoCards_eachShowsItsOwnBalance_andATopUpGoesToItsCard() {
        val first = cardOnPhone()
        activity.selectHomeTab()
        issue(activity)
        val vids = listOf(first, activate(activity, number()))
        val numbers = server.user(SessionStore.userId)!!.cards.map { it["number"].asString }
        fun open(i: Int): CardBalanceFragment { // the user swipes to the card's page and asks its balance
            await { tab(activity) != null }
            tab(activity)!!.cardScroller.currentItem = pages(tab(activity)).indexOf(vids[i])
            return requestBalance().also { assertEquals(numbers[i].chunked(3).joinToString(" "), it.requireView().findViewById<TextView>(R.id.cardNumber).text.toString().trim()) }
        }
        topUpUnpaid(cardTab, sectorPage(open(0), 0).findViewById(R.id.addText))
        server.markPaid(cardTab.sharedModel.createdOperation!!.id)
        idle(Duration.ofSeconds(12))
        await { cardTab.balanceFragment?.isVisible == true }
        cardTab.handleBack()
        assertEquals(listOf("Balance 100.00", "Balance 0.00"), balances(open(0)))
        cardTab.handleBack()
        assertEquals(listOf("Balance 0.00", "Balance 0.00"), balances(open(1)))
    }

    /** The server no longer gives the card's keys (frozen there): the balance request ends in its error message, with no balance page. */
    @Test
    fun cardFrozenOnTheServer_balanceRequestShowsTheError() {
        cardOnPhone()
        server.user(SessionStore.userId)!!.cards.single().addProperty("status", 3)
        tap(tab(activity)!!.buttonBalance)
        await { SnackbarManager.message == activity.getString(R.string.snackbarError500) }
        assertTrue(tab(activity)!!.isVisible)
        assertFalse(cardTab.balanceFragment?.isVisible == true)
    }
}
