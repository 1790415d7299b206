package ru.cyvezo.transport.vcard

import android.content.DialogInterface
import android.webkit.WebView
import app.prefs.SessionStore
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import app.ui.VirtualCardFirstBannerBottomSheet
import app.ui.VirtualCardFragment2
import org.junit.Assert.assertEquals
import adapters.CardListAdapter
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.cyvezo.transport.ScreenTest
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R
import stubs.server.StubAndroidKeyStore
import stubs.server.StubServer
import java.io.File

/** Runs with a virtual card put on the phone through the app's own screens: issue on the home sheet, SBP, pay, activate on the card tab. */
abstract class VirtualCardTest : ScreenTest() {

    @Before
    fun phone() {
        StubAndroidKeyStore.install()
        // A phone names the app's process after its package; Robolectric leaves it unset, and WorkManager then takes
        // this for a secondary process and runs none of the card status checks it is given
        app.applicationInfo.processName = app.packageName
        // The region offers both pay methods of an issue (bank card 0, SBP 1): the issue and extend sheets ask for one
        server.stop()
        server = StubServer(bothPayMethods).start()
        System.setProperty("api.url", server.url)
    }

    /** A signed-in user issues a card from the home sheet and pays on billing's page (billing confirms it later). */
    fun issueAndPay(): NewMainActivity = issue(startSignedIn())

    /** The user on the home tab issues a card (of the sheet's [profile] page) from its sheet, picks SBP and pays on billing's page. */
    fun issue(activity: NewMainActivity, profile: Int = 0): NewMainActivity {
        await { activity.homeFragment!!.getVirtualCardViewModel().profilesList.value != null }
        activity.homeFragment!!.showVirtualCardSheet() // the home carousel's "new card" page
        var sheet: VirtualCardFirstBannerBottomSheet? = null
        await {
            sheet = activity.homeFragment!!.childFragmentManager.findFragmentByTag(VirtualCardFirstBannerBottomSheet.TAG) as? VirtualCardFirstBannerBottomSheet
            sheet?.isVisible == true
        }
        sheet!!.requireView().findViewById<ViewPager2>(R.id.cardsScroller).currentItem = profile
        tap(sheet!!.button) // issue: the price and the pay methods
        tap(sheet!!.sbpPaymethod)
        assertEquals(activity.getString(R.string.virtualCardIssuePayButton) + " 100 \u20BD", sheet!!.button.text.toString())
        val before = activity.virtualCardIssueFragment
        tap(sheet!!.button) // pay
        billing(activity, before)
        return activity
    }

    /** Billing's page of the card's operation (the [card] id, else the last card's) opens (a new page, not [before]); its redirect to the finish page brings the user back. */
    fun billing(activity: NewMainActivity, before: Fragment?, card: Int? = null) {
        var page: WebView? = null
        await {
            page = activity.virtualCardIssueFragment?.takeIf { it !== before }?.infoFragment?.view?.findViewById(R.id.webView)
            page != null && shadowOf(page).lastLoadedUrl != null
        }
        val id = card ?: server.user(SessionStore.userId)!!.cards.last()["id"].asInt
        assertEquals("${server.url}pay/$id", shadowOf(page).lastLoadedUrl)
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page!!, finishPage("https://api.payments.example/pay/finish.html"))
    }

    /** The card tab's virtual card screen, once shown, and its pages (card ids, "activate_<number>" for the user's cards not on the phone, "new"). */
    fun tab(activity: NewMainActivity) = activity.transportCardFragment?.searchFragment?.takeIf { it.isVisible }
    fun pages(screen: VirtualCardFragment2?) = (screen?.cardScroller?.adapter as? CardListAdapter)?.itemList.orEmpty()

    /**
     * After payment the card tab lists the card as "activate_<number>"; once billing confirms the payment, the user taps
     * "Activate" on its page and confirms, the restore's page brings them back, and the card's status and keys come to
     * the phone. (Left alone, the app's own periodic status checks put a paid card on the phone as well.)
     * Returns the card's id on the phone.
     */
    fun activate(activity: NewMainActivity, number: String): String {
        await { pages(tab(activity)).contains("activate_$number") }
        val id = server.user(SessionStore.userId)!!.cards.first { it["number"].asString == number }["id"].asInt
        server.markPaid(id) // billing confirms the payment
        val screen = tab(activity)!!
        screen.cardScroller.currentItem = pages(screen).indexOf("activate_$number") // the user swipes to the card's page
        await { screen.buttonWarning.isShown }
        assertEquals(activity.getString(R.string.virtualCardActivationButton), screen.buttonWarning.text.toString())
        screen.buttonWarning.performClick()
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        val before = activity.virtualCardIssueFragment
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        billing(activity, before, id)
        val cards = activity.virtualCardViewModel
        await { pages(tab(activity)).let { it.lastOrNull() == "new" && it.none { p -> p.startsWith("activate_") } && cards.findCardIdByNumber(number) in it } && tab(activity)!!.buttonBalance.isShown }
        return cards.findCardIdByNumber(number)!!
    }

    /** The user starts the app again (its activities were left) and taps the card [vid] in the home carousel: the card tab. */
    fun reopenCardTab(vid: String): NewMainActivity {
        val activity = launch()
        tapHomeCard(activity, vid)
        await { tab(activity) != null }
        return activity
    }

    /**
     * On the home screen the user swipes the carousel to the card [vid] and, once the cards updates it starts are done
     * (each ends in cardsUpdating, which rebuilds an open card tab: none for 6 s), taps it.
     */
    fun tapHomeCard(activity: NewMainActivity, vid: String) {
        val home = { activity.homeFragment!! }
        await { activity.homeFragment?.isVisible == true && home().virtualCardAdapter.onItemClickListener != null && vid in home().virtualCardAdapter.itemList }
        home().virtualCardScroller.currentItem = home().virtualCardAdapter.itemList.indexOf(vid)
        var last = System.nanoTime()
        val updates = Observer<Boolean> { last = System.nanoTime() }
        activity.virtualCardViewModel.cardsUpdating.observeForever(updates)
        await { System.nanoTime() - last > 6_000_000_000 }
        activity.virtualCardViewModel.cardsUpdating.removeObserver(updates)
        activity.homeFragment!!.virtualCardAdapter.onItemClickListener!!(vid)
    }

    /** The number of the user's last issued card. */
    fun number() = server.user(SessionStore.userId)!!.cards.last()["number"].asString

    /** A signed-in user's virtual card, issued, paid and activated through the app's screens: the card's id on the phone. */
    fun cardOnPhone(): String {
        val activity = issueAndPay()
        return activate(activity, server.user(SessionStore.userId)!!.cards.single()["number"].asString)
    }

    companion object {
        /** The stand-in's data whose region offers both pay methods of a virtual card's issue (made once a run, under target/). */
        private val bothPayMethods: File by lazy {
            File("target/vcard-data").apply {
                File("stubs/server/data").copyRecursively(this, overwrite = true)
                val features = File(this, "features.json")
                features.writeText(features.readText().replace("\"card_issue_purchase\":[1]", "\"card_issue_purchase\":[0,1]"))
            }
        }
    }
}
