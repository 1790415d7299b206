package ru.cyvezo.transport.vcard

import android.content.DialogInterface
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.prefs.SessionStore
import androidx.appcompat.app.AlertDialog
import android.view.View
import app.ui.SettingsFragment
import app.ui.VirtualCardBottomSheet
import app.ui.VirtualCardFirstBannerBottomSheet
import app.ui.VirtualCardsListFragment
import app.ui.VirtualCardFragment2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import adapters.CardListAdapter
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.cyvezo.transport.ScreenTest
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.virtualcard.HCEService
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import ru.ps55.omka.R
import stubs.server.StubAndroidKeyStore
import stubs.server.StubCrypto

/** J14 (issue a virtual card from the home sheet, pay, activate: status and keys), J13 (the card on its screen), paying by phone (HCE) and J15 (rename/recolour from the list). */
class VirtualCardScreenTest : ScreenTest() {

    @Before
    fun phone() {
        StubAndroidKeyStore.install()
        // A phone names the app's process after its package; Robolectric leaves it unset, and WorkManager then takes
        // this for a secondary process and runs none of the card status checks it is given
        app.applicationInfo.processName = app.packageName
    }

    /** The billing page's redirect to its finish page, as the browser hands it to the page's client. */
    private fun finishPage(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** A signed-in user issues a card from the home sheet and pays on billing's page (billing confirms it later). */
    fun issueAndPay(): NewMainActivity {
        val activity = startSignedIn()
        await { activity.homeFragment!!.getVirtualCardViewModel().profilesList.value != null }
        activity.homeFragment!!.showVirtualCardSheet() // the home carousel's "new card" page
        var sheet: VirtualCardFirstBannerBottomSheet? = null
        await {
            sheet = activity.homeFragment!!.childFragmentManager.findFragmentByTag(VirtualCardFirstBannerBottomSheet.TAG) as? VirtualCardFirstBannerBottomSheet
            sheet?.isVisible == true
        }
        sheet!!.button.performClick() // issue: the price and the paymethod
        assertEquals(activity.getString(R.string.virtualCardIssuePayButton) + " 100 \u20BD", sheet!!.button.text.toString())
        sheet!!.button.performClick() // pay
        billing(activity)
        return activity
    }

    /** Billing's page of the card's operation opens; its redirect to the finish page brings the user back. */
    private fun billing(activity: NewMainActivity) {
        val before = activity.virtualCardIssueFragment
        var page: WebView? = null
        await {
            page = activity.virtualCardIssueFragment?.takeIf { it !== before }?.infoFragment?.view?.findViewById(R.id.webView)
            page != null && shadowOf(page).lastLoadedUrl != null
        }
        val id = server.user(SessionStore.userId)!!.cards.single()["id"].asInt
        assertEquals("${server.url}pay/$id", shadowOf(page).lastLoadedUrl)
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page!!, finishPage("https://api.payments.example/pay/finish.html"))
    }

    /** The card tab's virtual card screen, once shown, and its pages (card ids, "activate_<number>" for the user's cards not on the phone, "new"). */
    private fun tab(activity: NewMainActivity) = activity.transportCardFragment?.searchFragment?.takeIf { it.isVisible }
    private fun pages(screen: VirtualCardFragment2?) = (screen?.cardScroller?.adapter as? CardListAdapter)?.itemList.orEmpty()

    /**
     * After payment the card tab lists the card as "activate_<number>"; once billing confirms the payment, the user taps
     * "Activate" on its page and confirms, the restore's page brings them back, and the card's status and keys come to
     * the phone. (Left alone, the app's own periodic status checks put a paid card on the phone as well.)
     * Returns the card's id on the phone.
     */
    private fun activate(activity: NewMainActivity, number: String): String {
        await { pages(tab(activity)).contains("activate_$number") }
        server.markPaid(server.user(SessionStore.userId)!!.cards.single()["id"].asInt) // billing confirms the payment
        val screen = tab(activity)!!
        screen.cardScroller.currentItem = pages(screen).indexOf("activate_$number") // the user swipes to the card's page
        await { screen.buttonWarning.isShown }
        assertEquals(activity.getString(R.string.virtualCardActivationButton), screen.buttonWarning.text.toString())
        screen.buttonWarning.performClick()
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        billing(activity)
        val cards = activity.virtualCardViewModel
        await { pages(tab(activity)) == listOf(cards.findCardIdByNumber(number), "new") && tab(activity)!!.buttonBalance.isShown }
        return cards.findCardIdByNumber(number)!!
    }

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
        val hce = Robolectric.buildService(HCEService::class.java).create().get()
        val reading = server.validator(app.getString(R.string.VIRTUAL_AID)).read { hce.processCommandApdu(it, null) }
        assertEquals(card["uid"].asString, reading.uid)
        assertArrayEquals(StubCrypto.decodeField(card["image"].asString), reading.records.reduce(ByteArray::plus))
        await { tab(activity)!!.nfcState == tab(activity)!!.nfcReadState }
    }

    /** J15: from Settings → Virtual cards the user renames and recolours the activated card; the list shows it. */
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
        sheet!!.requireView().findViewById<View>(R.id.fav3).performClick()
        sheet!!.requireView().findViewById<View>(R.id.buttonSave).performClick()
        await { activity.virtualCardViewModel.cardVisualInfos.value?.get(vid) == VirtualCardVisualInfo("Work", 3) }
        await {
            rows.apply { measure(0, 0); layout(0, 0, 1000, 2000) }.getChildAt(0)?.findViewById<TextView>(R.id.cardDescription)?.text?.toString() == "Work"
        }
    }
}
