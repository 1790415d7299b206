package ru.cyvezo.transport.vcard

import adapters.VirtualCardAdapter
import android.content.Intent
import android.graphics.Color
import android.nfc.cardemulation.HostApduService
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.prefs.SessionStore
import app.ui.HomeFragment
import app.ui.SettingsFragment
import app.ui.VirtualCardBottomSheet
import app.ui.VirtualCardRestoreBottomSheetFragment
import app.ui.VirtualCardsListFragment
import com.google.gson.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.cyvezo.transport.virtualcard.HCEService
import ru.cyvezo.transport.virtualcard.KZHNOHCEService
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import ru.ps55.omka.R
import stubs.server.StubCrypto
import java.time.Duration

/** Issuing a virtual card from the home sheet (pay, activate: status and keys), the card on its screen, paying by phone (HCE) and renaming or recolouring it from the list. */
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

    /** Home, for a user whose card is on the server and none on this phone: the message to restore it, once; closed, it does not come again. */
    @Test
    fun homeShowsTheRestoreMessageOnce() {
        signUp()
        server.user(SessionStore.userId)!!.cards.add(JsonObject().apply { // issued on another phone
            addProperty("id", 1); addProperty("vid", "V1"); addProperty("number", "9000000001"); addProperty("profile", 1); addProperty("status", 200)
        })
        fun home(): HomeFragment {
            val activity = launch()
            await { activity.homeFragment?.isVisible == true && activity.virtualCardViewModel.userCardsList.value?.isNotEmpty() == true }
            shadowOf(Looper.getMainLooper()).idle()
            return activity.homeFragment!!
        }
        val message = home().childFragmentManager.findFragmentByTag(VirtualCardRestoreBottomSheetFragment.TAG) as VirtualCardRestoreBottomSheetFragment
        await { message.isVisible }
        assertEquals(app.getString(R.string.virtualCardRestoreListTitle), ((message.requireView() as ViewGroup).getChildAt(0) as TextView).text.toString())
        tap(message.requireView().findViewById(R.id.createCardButton))
        leave()
        assertNull(home().childFragmentManager.findFragmentByTag(VirtualCardRestoreBottomSheetFragment.TAG))
    }

    /** Home's carousel and the card tab: two cards of different profiles, a page each (its number, its profile's name and colour) before the new-card page. */
    @Test
    fun homeCarouselShowsEachCard() {
        val activity = issueAndPay()
        val numbers = mutableListOf(number())
        val vids = mutableListOf(activate(activity, numbers[0]))
        activity.selectHomeTab()
        issue(activity, 1) // the second profile
        numbers += number()
        vids += activate(activity, numbers[1])
        val looks = listOf("Standard" to Color.parseColor("#1E88E5"), "Student" to Color.parseColor("#43A047")) // card-profiles.json, card-colors.json
        await { vids.indices.map { look(tab(activity)!!.cardScroller, it) } == looks }
        activity.selectHomeTab()
        val home = activity.homeFragment!!
        await { home.isVisible && home.virtualCardAdapter.itemList == vids + "new" && vids.indices.map { look(home.virtualCardScroller, it) } == looks }
        numbers.forEachIndexed { i, number ->
            val page = (home.virtualCardScroller.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(i) as VirtualCardAdapter.CardViewHolder
            assertEquals(number, page.numberView.text.toString())
        }
    }

    /** The title and colour of the card page [i] of [pager]. */
    private fun look(pager: ViewPager2, i: Int) = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(i)?.itemView?.let {
        it.findViewById<TextView>(R.id.VCardTitle).text.toString() to it.findViewById<CardView>(R.id.VCardBody).cardBackgroundColor.defaultColor
    }

    /** Two cards: the second, tapped on Home, opens the card tab on its page, which the tab keeps back from its balance page. */
    @Test
    fun homeTapOpensTheCardTabOnThatCard() {
        val activity = issueAndPay()
        val first = activate(activity, number())
        activity.selectHomeTab()
        issue(activity)
        val second = activate(activity, number())
        leave()
        val again = reopenCardTab(second)
        fun shown(): String? { // the card tab's page, once the cards are in and the page shows its card
            await { tab(again)?.buttonBalance?.isShown == true && pages(tab(again)) == listOf(first, second, "new") }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            return pages(tab(again))[tab(again)!!.cardScroller.currentItem]
        }
        assertEquals(second, shown())
        tap(tab(again)!!.buttonBalance)
        await { again.transportCardFragment?.balanceFragment?.isVisible == true }
        again.transportCardFragment!!.handleBack()
        assertEquals(second, shown())
    }

    /**
     * HCE: with the activated card, a validator's APDUs, delivered to the HostApduService as the system does, get the
     * card's answers (its UID and image records, its cryptogram under the key the validator holds), and the card
     * screen shows the read done.
     */
    @Test
    fun validatorReadsTheActivatedCardByHce() {
        val activity = issueAndPay()
        val card = server.user(SessionStore.userId)!!.cards.single()
        activate(activity, card["number"].asString)
        val bound = app.packageManager.queryIntentServices(Intent(HostApduService.SERVICE_INTERFACE), 0).map { it.serviceInfo.name }
        assertEquals(listOf(HCEService::class.java.name, KZHNOHCEService::class.java.name), bound) // the system binds both (KZHNO: region 43's AID)
        val hce = Robolectric.buildService(HCEService::class.java).create().get()
        val reading = server.validator(app.getString(R.string.VIRTUAL_AID)).read { hce.processCommandApdu(it, null) }
        assertEquals(card["uid"].asString, reading.uid)
        assertArrayEquals(StubCrypto.decodeField(card["image"].asString), reading.records.reduce(ByteArray::plus))
        await { tab(activity)!!.nfcState == tab(activity)!!.nfcReadState }
    }

    /** From Settings → Virtual cards the user renames and recolours the activated card; the list shows it. */
    @Test
    fun cardIsRenamedAndRecolouredFromTheList() {
        val activity = issueAndPay()
        val vid = activate(activity, server.user(SessionStore.userId)!!.cards.single()["number"].asString)
        activity.selectProfileTab()
        var settings: SettingsFragment? = null
        await { settings = activity.profileFragment?.settingsFragment?.takeIf { it.isVisible && activity.profileFragment?.isLoading == false }; settings != null }
        settings!!.virtual.performClick()
        var list: VirtualCardsListFragment? = null
        await { list = activity.profileFragment?.paymentFragment?.takeIf { it.isVisible }; list?.adapter?.cardOrder == listOf(vid) }
        val rows = list!!.recyclerView.apply { measure(0, 0); layout(0, 0, 1000, 2000) }
        rows.getChildAt(0).findViewById<View>(R.id.changeLayout).performClick()
        var sheet: VirtualCardBottomSheet? = null
        await { sheet = list!!.childFragmentManager.findFragmentByTag("VirtualCardBottomSheetDialogFragment") as? VirtualCardBottomSheet; sheet?.isVisible == true }
        sheet!!.cardNameEditText.setText("Work")
        tap(sheet!!.requireView().findViewById(R.id.fav3))
        tap(sheet!!.requireView().findViewById(R.id.buttonSave))
        await { activity.virtualCardViewModel.cardVisualInfos.value?.get(vid) == VirtualCardVisualInfo("Work", 3) }
        assertFalse(sheet!!.isAdded) // Save closes the sheet, and asks nothing
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        await {
            rows.apply { measure(0, 0); layout(0, 0, 1000, 2000) }.getChildAt(0)?.findViewById<TextView>(R.id.cardDescription)?.text?.toString() == "Work"
        }
    }
}
