package ru.cyvezo.transport.vcard

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.prefs.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.ps55.omka.R

/** J14 (issue a virtual card from the home screen's sheet, pay, activate: status and keys) and J13 (the card on its screen). */
class VirtualCardScreenTest : VirtualCardTest() {
    /** A paid card is activated on the phone: its own page with its number, status 200, and the balance button. */
    @Test
    fun paidCardIsActivatedOnThePhone() {
        val activity = issueAndPay()
        val number = server.user(SessionStore.userId)!!.cards.single()["number"].asString
        val vid = activate(activity, number)
        val screen = tab(activity)!!
        assertEquals(200, activity.virtualCardViewModel.getCardStatus(vid))
        assertEquals(vid, pages(screen)[screen.cardScroller.currentItem])
        val page = (screen.cardScroller.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(screen.cardScroller.currentItem)!!.itemView
        assertEquals(number, page.findViewById<TextView>(R.id.VCardNumber).text.toString())
        assertEquals(activity.getString(R.string.cardNumberBalanceButtonText), screen.buttonBalance.text.toString())
    }
}
