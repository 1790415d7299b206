package ru.cyvezo.transport.cards

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import app.ui.CardBalanceFragment
import app.ui.FavoriteCardBottomSheet
import app.ui.FavoriteCardsFragment
import app.ui.PaymethodListFragment
import app.ui2.TransportCardFragment
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import ru.cyvezo.transport.AppComponentImpl
import ru.cyvezo.transport.ScreenTest
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.ScanActivity
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import ru.ps55.omka.R
import snackbar.SnackbarManager

/** The card tab, the balance page and what hangs off it at screen level, from a signed-in start. */
class CardScreensTest : ScreenTest() {
    private val number = "1234567890"
    private val user get() = server.user(SessionStore.userId)!!

    private fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /** The card tab; without NFC attach (a region's card_mode without 1) it asks for the number. */
    private fun cardTab(activity: NewMainActivity, nfc: Boolean = true): TransportCardFragment {
        if (!nfc) FeatureFlags.features = FeatureFlags.features!!.copy(cardMode = listOf(0, 2))
        activity.bottomNavigation.selectedItemId = activity.cardItemId
        await { activity.transportCardFragment?.run { if (nfc) attachCardFragment else cardNumberFragment }?.isVisible == true }
        return activity.transportCardFragment!!
    }

    /** The card held to the phone: the system hands the running activity a tag intent. */
    private fun tap(activity: NewMainActivity, tag: Tag) =
        Instrumentation().callActivityOnNewIntent(activity, Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))

    private fun balancePage(tab: TransportCardFragment): CardBalanceFragment {
        await { tab.balanceFragment?.isVisible == true }
        return tab.balanceFragment!!
    }

    /** The text on each page of the balance pager, paging through it as the user swipes. */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun RecyclerView.texts(id: Int) = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    private fun checkByNumber(activity: NewMainActivity): TransportCardFragment = cardTab(activity, nfc = false).apply {
        assertFalse(cardNumberFragment!!.requireView().findViewById<View>(R.id.buttonBalance).isShown) // not with an empty field
        cardNumberFragment!!.cardNumberEditText.setText(number)
        assertTrue(cardNumberFragment!!.buttonBalanceFrame.isShown)
        idle(Duration.ofMillis(100)) // laid out
        tap(cardNumberFragment!!.requireView().findViewById(R.id.buttonBalance))
    }

    /** The user taps a sector's Top up on the balance page: the amount screen. */
    private fun topUpTap(tab: TransportCardFragment, page: CardBalanceFragment, sector: Int) {
        tap(sectorPage(page, sector).findViewById(R.id.addText))
        await { tab.childFragmentManager.findFragmentByTag("amount_fragment")?.isVisible == true }
    }

    /** On the card tab the tapped card's purse is read sector by sector and shown on the balance page. */
    @Test
    fun tappedCard_showsItsBalancePerSector() {
        val activity = startSignedIn()
        val tab = cardTab(activity)
        val hold = tab.attachCardFragment!!.logoTitleView // "Hold the card to the phone"
        assertTrue(hold.isShown && hold.width > 0 && hold.height > 0)
        tap(activity, server.mifareCard(number).apply { setValue(0, server.PURSE_LIMIT - 12345) }.tag())
        val page = balancePage(tab)
        assertEquals("123 456 789 0", page.requireView().text(R.id.cardNumber))
        assertEquals(listOf("Balance 123.45", "Balance 0.00"), balances(page))
        topUpTap(tab, page, 0)
    }

    /** A CIPURSE card is read over IsoDep (its UID, the transport application), its balance shown and topped up. */
    @Test
    @Config(shadows = [CardIsoDepShadow::class])
    fun tappedCipurseCard_showsItsBalance_andIsToppedUp() {
        val activity = startSignedIn()
        val tab = cardTab(activity)
        val card = server.cipurseCard("2345678901")
        tap(activity, card.tag())
        val page = balancePage(tab)
        assertEquals("234 567 890 1", page.requireView().text(R.id.cardNumber))
        assertEquals(listOf("Balance 250.00"), balances(page))
        topUpUnpaid(tab, sectorPage(page, 0).findViewById(R.id.addText))

        server.markPaid(tab.sharedModel.createdOperation!!.id)
        idle(Duration.ofSeconds(12))
        await { tab.attachCardFragment?.isVisible == true }
        tap(activity, card.tag())
        assertEquals(listOf("Balance 350.00"), balances(balancePage(tab)))
    }

    /** A number typed on the card tab leads to its balance page. */
    @Test
    fun checkByNumber_showsTheCardsSectors() {
        val tab = checkByNumber(startSignedIn())
        assertEquals(listOf("Balance 465.00", "Travel pass till 31.12"), balances(balancePage(tab)))
        topUpTap(tab, balancePage(tab), 0)
    }

    /** A number of no configured length is refused in the field; an unknown one by the server. */
    @Test
    fun wrongOrUnknownNumber_isRefused() {
        val tab = cardTab(startSignedIn(), nfc = false)
        val screen = tab.cardNumberFragment!!
        screen.cardNumberEditText.setText("12345")
        screen.cardNumberEditText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertTrue(screen.requireView().findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.cardNumberInputLayout).error!!.contains("10"))

        screen.cardNumberEditText.setText("1111111111")
        screen.cardNumberEditText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        await { SnackbarManager.message == app.getString(R.string.snackbarError007) }
        assertTrue(screen.isVisible)
    }

    /** The camera's code fills the number field, but only with its check digit right (region 55). */
    @Test
    fun scannedCode_fillsTheNumber_whenItsCheckDigitHolds() {
        val activity = startSignedIn()
        val screen = cardTab(activity, nfc = false).cardNumberFragment!!
        idle(Duration.ofMillis(100))
        tap(screen.imageAction)
        val started = shadowOf(activity).nextStartedActivityForResult
        val scan = Robolectric.buildActivity(ScanActivity::class.java, started.intent).setup().get()

        scan.handleResult(Result("${number}0", null, null, BarcodeFormat.CODE_128))
        assertFalse(scan.isFinishing)
        scan.handleResult(Result("${number}3", null, null, BarcodeFormat.CODE_128))
        assertTrue(scan.isFinishing)

        shadowOf(activity).receiveResult(started.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        assertEquals("123 456 789 0", screen.cardNumberEditText.text.toString())
    }

    /** The balance page's star adds the card as a favourite, named; Settings' favourites list it. */
    @Test
    fun balanceStar_addsAFavourite_listedUnderSettings() {
        val activity = startSignedIn()
        val page = balancePage(checkByNumber(activity))
        page.requireView().findViewById<View>(R.id.favoriteFlag).performClick()
        var sheet: FavoriteCardBottomSheet? = null
        await { sheet = page.childFragmentManager.findFragmentByTag("FavoriteBottomSheetDialogFragment") as FavoriteCardBottomSheet?; sheet?.isVisible == true }
        sheet!!.cardNameEditText.setText("Mine")
        tap(sheet!!.requireView().findViewById(R.id.fav3))
        tap(sheet!!.requireView().findViewById(R.id.buttonSave))
        await { page.requireView().text(R.id.cardName) == "Mine" }

        activity.selectProfileTab()
        await { activity.profileFragment?.settingsFragment?.isVisible == true }
        activity.profileFragment!!.settingsFragment!!.requireView().findViewById<View>(R.id.favoriteCards).performClick()
        var list: RecyclerView? = null
        await { list = (activity.profileFragment!!.childFragmentManager.findFragmentByTag("favorite_list_fragment") as FavoriteCardsFragment?)
            ?.view?.findViewById(R.id.favoriteList); list?.childCount == 1 }
        assertEquals(listOf("Mine"), list!!.texts(R.id.cardDescription))
    }

    /** The balance page's trips entry lists the card's trips; one opens its details. */
    @Test
    fun balanceTrips_listTheCardsTrips() {
        val tab = checkByNumber(startSignedIn())
        val page = balancePage(tab)
        await { page.tripsItem?.isVisible == true }
        idle(Duration.ofMillis(100))
        tap(page.tripsItem!!.actionView!!)
        await { tab.miscFragment?.isVisible == true }
        val list = tab.miscFragment!!.requireView().findViewById<RecyclerView>(R.id.tripsList)
        idle()
        assertEquals(listOf(app.getString(R.string.tripItemRouteNumber, "12")), list.texts(R.id.routeNumber))
        tap(list.getChildAt(0).findViewById(R.id.closeWarning)) // the notice's close hides it and records when it was closed
        assertFalse(list.getChildAt(0).findViewById<View>(R.id.tripWarningItem).isShown)
        assertTrue(Settings.getLong(SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup), "email_warning_date") > 0)
        (0 until list.childCount).firstNotNullOf { list.getChildAt(it).findViewById<View>(R.id.tripItemBody) }.performClick()
        await { tab.miscFragment!!.childFragmentManager.findFragmentByTag("TripInfoBottomSheet")?.isVisible == true }
    }

    /** The history (drawer) lists the user's operations; one opens with its amount and state, titled Operation and its number. */
    @Test
    fun history_listsOperations_andOpensOne() {
        val activity = startSignedIn()
        val workers = (app.generatedComponent() as AppComponentImpl).workerDependencyProvider.get()
        kotlinx.coroutines.runBlocking { workers.apiWorker.createCard(number, 0, 0, 0, 1, 10000, 0, null) }
        activity.handleDrawerItem(12)
        var list: RecyclerView? = null
        await { list = activity.operationsHistoryFragment?.view?.findViewById(R.id.operationsList); list?.childCount == 1 }
        assertEquals(listOf("100 ₽"), list!!.texts(R.id.operationAmount))
        list!!.getChildAt(0).performClick()
        await { activity.operationFragment?.isVisible == true }
        val details = activity.operationFragment!!.requireView()
        assertEquals(listOf("123 456 789 0", "100 ₽", app.getString(R.string.operationStatusPayWait)),
            listOf(details.text(R.id.cardNumber), details.text(R.id.operationAmount), details.text(R.id.statusTitle)))
        assertEquals(listOf(app.getString(R.string.appBarTitleOperation), app.getString(R.string.appbarSubtitleOperation, user.operations[0]["id"].asInt)),
            listOf(activity.toolbarTitle.text.toString(), activity.toolbarSubtitle.text.toString()))
    }

    /** Settings' bank cards lists the saved cards; a swipe and a yes delete one. */
    @Test
    fun savedBankCards_areListed_andOneIsDeleted() {
        val activity = startSignedIn()
        for (id in listOf("p1", "p2")) user.paymethods.add(JsonObject().apply {
            addProperty("id", id); addProperty("type", 1); addProperty("name", "1234*$id"); addProperty("expdate", "1230")
        })
        activity.selectProfileTab()
        await { activity.profileFragment?.settingsFragment?.isVisible == true }
        activity.profileFragment!!.settingsFragment!!.requireView().findViewById<View>(R.id.bankCards).performClick()
        var screen: PaymethodListFragment? = null
        await { screen = activity.profileFragment!!.serviceFragment as? PaymethodListFragment; screen?.view?.findViewById<RecyclerView>(R.id.paymethodList)?.childCount == 2 }
        screen!!.adapter.onSwipeLeft(0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { screen!!.requireView().findViewById<RecyclerView>(R.id.paymethodList).childCount == 1 }
        assertEquals(listOf("p2"), user.paymethods.map { it["id"].asString })
    }

    /**
     * A tapped card's wallet topped up: amount, purchase, the payment page (billing answers unpaid), the waiting
     * screen that polls while unpaid; once paid the reader screen, titled Top-up, comes back and the next tap writes it to
     * the card. The operation opened by its number after the write, gone from the server, shows the error and goes back.
     */
    @Test
    fun topUp_waitsWhileUnpaid_andIsWrittenOnTheNextTapOncePaid() {
        val activity = startSignedIn()
        val tab = cardTab(activity)
        val card = server.mifareCard(number)
        tap(activity, card.tag())
        val page = balancePage(tab)
        assertEquals("Balance 465.00", balances(page)[0])
        topUpUnpaid(tab, sectorPage(page, 0).findViewById(R.id.addText))

        val operation = tab.sharedModel.createdOperation!!.id
        server.markPaid(operation)
        idle(Duration.ofSeconds(12))
        await { tab.attachCardFragment?.isVisible == true }
        assertEquals(app.getString(R.string.appBarTitleOperationAdd), activity.toolbarTitle.text.toString())
        tap(activity, card.tag())
        assertEquals("Balance 565.00", balances(balancePage(tab))[0])
        assertEquals(server.PURSE_LIMIT - 56500, card.value(0))

        // the sheet after a write names the operation, and its tap opens it by number
        await { balancePage(tab).completeOperationSheet?.view != null }
        val sheet = balancePage(tab).completeOperationSheet!!.requireView()
        assertEquals(app.getString(R.string.cardBalanceSyncCompleteDialogTitle), sheet.findViewById<TextView>(R.id.operationTitle).text.toString())
        assertEquals(app.getString(R.string.cardBalanceSyncCompleteDialogMessageWithOperationNumber).format(operation),
            sheet.findViewById<TextView>(R.id.operationDescription).text.toString())
        user.operations.clear()
        tap(sheet.findViewById(R.id.click))
        await { snackbarText(activity) != null }
        assertEquals(app.getString(R.string.snackbarError007), snackbarText(activity))
        await { tab.balanceFragment?.isVisible == true }
    }
}
