package ru.cyvezo.transport.vcard

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.prefs.SessionStore
import app.ui.VirtualCardFirstBannerBottomSheet
import org.junit.Assert.assertEquals
import adapters.CardListAdapter
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.ScreenTest
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R
import stubs.server.StubAndroidKeyStore

/** J14 (issue a virtual card from the home screen's sheet, pay, keys, status) and J13 (the card on its screen). */
class VirtualCardScreenTest : ScreenTest() {

    @Before
    fun keystore() = StubAndroidKeyStore.install()

    /** The billing page's redirect to its finish page, as the browser hands it to the page's client. */
    private fun finishPage(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** A signed-in user issues a card from the home sheet, pays on billing's page, and finds it active on the card tab. */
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
        var page: WebView? = null
        await {
            page = activity.virtualCardIssueFragment?.infoFragment?.view?.findViewById(R.id.webView)
            page != null && shadowOf(page).lastLoadedUrl != null
        }
        val card = server.user(SessionStore.userId)!!.cards.single()
        assertEquals("${server.url}pay/${card["id"].asInt}", shadowOf(page).lastLoadedUrl)
        server.markPaid(card["id"].asInt)
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page!!, finishPage("https://api.payments.example/pay/finish.html"))
        return activity
    }

    /**
     * After payment the card tab's virtual card screen lists the paid card (its number, from the user's server list).
     * Not reached yet: the status/keys step (card/status, AndroidKeyStore keys, card/keys type 2) that puts its number on the phone's own page.
     */
    @Test
    fun issuedAndPaidCardShowsOnTheCardTab() {
        val activity = issueAndPay()
        val number = server.user(SessionStore.userId)!!.cards.single()["number"].asString
        await {
            val screen = activity.transportCardFragment?.searchFragment?.takeIf { it.isVisible }
            (screen?.cardScroller?.adapter as? CardListAdapter)?.itemList?.contains("activate_$number") == true
        }
        assertEquals(200, server.user(SessionStore.userId)!!.cards.single()["status"].asInt)
    }
}
