package ru.cyvezo.transport

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.ui.DrawerBottomSheetFragment
import app.util.AppHelpers
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.deeplink.LaunchArguments
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import app.ui.ServerConnectAvailableBottomSheet
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.review.testing.FakeReviewManager
import com.google.firebase.dynamiclinks.internal.DynamicLinkData
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.adapters.DeeplinkRouter
import ru.cyvezo.transport.api.models.card.CardCreatedOperation
import ru.cyvezo.transport.api.models.card.CardOperationItem
import ru.cyvezo.transport.content.shownTexts
import ru.cyvezo.transport.fragment.ProfileViewModel
import ru.cyvezo.transport.utils.PromoCampaignHelper
import ru.ps55.omka.R
import snackbar.SnackbarManager

/** Navigation (drawer, city picker, back, links) and system feedback (snackbars, server sheet, review prompt). */
class NavigationJobTest : ScreenTest() {
    @After
    fun resetShared() {
        AppHelpers.cardWritten = false
        SnackbarManager.instance = null
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The menu tab opens the drawer sheet, every item shown and the current one marked; Offer and Documents open their links, About the About screen, and History the titled operation history. */
    @Test
    fun drawerItemOpensItsScreen() {
        val activity = startSignedIn()
        await { !activity.loading } // the loading cover is down: the FAQ has loaded
        fun openMenu() = activity.run {
            tap(bottomNavigation.findViewById(menuItemId))
            await { drawerBottomSheet?.isVisible == true }
            drawerBottomSheet!!.apply {
                assertTrue(listOf(home, balance, profile, history, location, news, question, about, support).all { it.isShown })
            }
        }
        val menu = openMenu()
        assertEquals("City", menu.cityText.text.toString())
        assertTrue(menu.homeSelector.isShown && !menu.aboutSelector.isShown)
        (menu.dialog as BottomSheetDialog).behavior.state = BottomSheetBehavior.STATE_EXPANDED // pulled fully open
        idle(1)
        menu.requireView().scrollBy(0, menu.requireView().height) // and scrolled to its end
        tap(menu.offer) // the region's offer and documents links open in the browser
        assertEquals("https://example.org/offer", shadowOf(activity).nextStartedActivity.data.toString())
        tap(menu.documents)
        assertEquals("https://example.org/regulations", shadowOf(activity).nextStartedActivity.data.toString())

        menu.about.performClick()
        await { activity.aboutFragment?.isVisible == true && activity.drawerBottomSheet?.isVisible != true }
        assertEquals(activity.getString(R.string.appBarTitleAbout), activity.toolbarTitle.text.toString())
        openMenu().apply { assertTrue(aboutSelector.isShown && !homeSelector.isShown) }.history.performClick()
        await { activity.operationsHistoryFragment?.isVisible == true }
        assertEquals(activity.getString(R.string.appBarTitleOperationsHistory), activity.toolbarTitle.text.toString())
    }

    /** The system recreates the app while the menu sheet is open: it comes back to its home screen, with no sheet left over. */
    @Test
    fun recreatedWithTheMenuOpen_comesBackHome() {
        val activity = startSignedIn()
        await { !activity.loading }
        tap(activity.bottomNavigation.findViewById(activity.menuItemId))
        await { activity.drawerBottomSheet?.isVisible == true }
        val again = recreate(activity)
        await { again.homeFragment?.isVisible == true }
        assertTrue(again.supportFragmentManager.fragments.none { it is DrawerBottomSheetFragment })
    }

    /** The home toolbar's city opens the picker; picking another city shows it in the toolbar. */
    @Test
    fun cityPickerChangesTheToolbarCity() {
        serveTwoCities()
        val activity = startSignedIn()
        await { activity.cities.size == 2 }
        assertEquals("City", activity.toolbarHomeTitle.text.toString())

        activity.toolbarHomeTitle.performClick()
        await { activity.cityBottomSheet?.isVisible == true }
        val list = activity.cityBottomSheet!!.recyclerView
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        await { activity.cityBottomSheet?.isVisible != true }
        assertEquals("Town", activity.toolbarHomeTitle.text.toString())
    }

    /** Back on home shows the exit hint; a second back within 3 s closes the app, a later one only hints again. */
    @Test
    fun doubleBackOnHomeExits() {
        val activity = startSignedIn()
        activity.onBackPressed()
        await { snackbarText(activity) == activity.getString(R.string.snackbarPressToExit) }
        idle(4)
        activity.onBackPressed()
        idle(1)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        idle(1)
        assertTrue(activity.isFinishing)
    }

    /** In-app links from web content land on their screens; an unknown route is refused. */
    @Test
    fun inAppLinksLandOnTheirScreens() {
        val activity = startSignedIn()
        assertTrue(DeeplinkRouter.process("transpay-55://about", activity))
        await { activity.aboutFragment?.isVisible == true }
        assertTrue(DeeplinkRouter.process("transpay-55://news", activity))
        await { activity.newsListFragment?.isVisible == true }
        assertTrue(DeeplinkRouter.process("transpay-55://main", activity))
        await { activity.homeFragment?.isVisible == true }
        assertFalse(DeeplinkRouter.process("transpay-55://nowhere", activity))
        assertFalse(DeeplinkRouter.process("transpay-55://signup", activity)) // signed in: no sign-up
    }

    /** Back from the bank's page (transpay-55://payment/complete) resumes the stored card operation at the pay step. */
    @Test
    fun paymentCompleteLinkResumesTheStoredOperation() {
        signUp()
        LaunchArguments("1234567890", "Card", false, false, CardOperationItem(0, 0, 100, 1000, "Top-up"),
            CardCreatedOperation(7, "${server.url}pay/7")).save()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("transpay-55://payment/complete")).setPackage(app.packageName)
        val activity = start(NewMainActivity::class.java, link)
        await { activity.transportCardFragment?.isPayFragmentVisible == true }
        assertEquals(activity.getString(R.string.appBarTitlePay), activity.toolbarTitle.text.toString())
        assertNull(app.getSharedPreferences("settings", 0).getString("deeplink-operation", null))
    }

    /** Promo campaign: a campaign link the app is opened with is kept for the card issue request. */
    @Test
    fun campaignLinkIsKeptForTheIssueRequest() {
        signUp()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val link = Uri.parse("https://example.org/promo?action=issue&campaign=Spring&referrer=Bus")
        SafeParcelableSerializer.serializeToIntentExtra(DynamicLinkData(null, link.toString(), 0, 0L, null, link),
            launch, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA")
        start(NewMainActivity::class.java, launch)
        await { PromoCampaignHelper.loadCampaign("issue") != null }
        assertEquals(PromoCampaignHelper.CampaignInfo("spring", "bus", PromoCampaignHelper.loadCampaign("issue")!!.expdate),
            PromoCampaignHelper.loadCampaign("issue"))
        assertNull(PromoCampaignHelper.loadCampaign("topup"))
    }

    /** Flexible update at the splash: a new version is offered, unless this one was already offered within 7 days. */
    @Test
    fun flexibleUpdateOfferedUnlessRemindedThisWeek() {
        signUp()
        val splash = launch().splashFragment!!
        app.getSharedPreferences("settings", 0).edit().putInt("update-version", 2)
            .putLong("update-time", System.currentTimeMillis() - 2L * 24 * 3600 * 1000).commit()
        fun offered(version: Int) = FakeAppUpdateManager(app).run {
            setUpdateAvailable(version)
            splash.appUpdateManager = this
            splash.handleUpdateInfo(appUpdateInfo.result)
            isConfirmationDialogVisible
        }
        assertFalse(offered(2))
        assertTrue(offered(3))
    }

    /** Losing the network shows the error snackbar; when the server answers again a sheet offers to reload, which restarts at the splash. */
    @Test
    fun offlineSnackbarThenServerAvailableSheetReloads() {
        val activity = startSignedIn()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val online = cm.getNetworkCapabilities(cm.activeNetwork)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, null)
        idle(10)
        await { snackbarText(activity) == activity.getString(R.string.snackbarError002) }

        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        idle(10)
        var sheet: ServerConnectAvailableBottomSheet? = null
        await {
            sheet = activity.supportFragmentManager.findFragmentByTag(ServerConnectAvailableBottomSheet.TAG) as ServerConnectAvailableBottomSheet?
            sheet?.isVisible == true
        }
        var answers = 0
        activity.serverConnectViewModel.isConnected.observe(activity) { answers++ }
        sheet!!.action.performClick()
        await { activity.splashFragment?.isVisible == true }
        await { activity.homeFragment?.isVisible == true && answers > 1 } // reloaded, and the server answered again
        idle(1)
        assertNull(activity.supportFragmentManager.findFragmentByTag(ServerConnectAvailableBottomSheet.TAG))
    }

    /** Starts a signed-up user's app with no network (with [serverDown], no request reaches the server either), up to the offline message on the stored data; gives the network back. */
    private fun offlineStart(serverDown: Boolean = false, signedIn: () -> Unit = { startSignedIn() }): Pair<NewMainActivity, () -> Unit> {
        signedIn()
        leave()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val online = cm.getNetworkCapabilities(cm.activeNetwork)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, null)
        if (serverDown) server.stop()
        val activity = launch()
        await { snackbarText(activity) == activity.getString(R.string.snackbarOfflineModeNoInternet) }
        assertFalse(App.isOnline)
        assertTrue(activity.newsViewModel.news.value!!.isNotEmpty())
        return activity to { shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online) }
    }

    /** A returning user's start with no network runs offline on the stored data, with its message; once the network is back the app goes online to home. */
    @Test
    fun offlineStartRunsOnStoredDataThenGoesOnline() {
        val (activity, networkBack) = offlineStart()
        networkBack()
        await { activity.homeFragment?.isVisible == true }
        assertTrue(App.isOnline)
    }

    /** With no network and the server unreachable, the offline message's button goes on to home offline, greeting the user by the names an online start refreshed from the server. */
    @Test
    fun offlineStartGoesOnToHomeOffline() {
        fun hello(activity: NewMainActivity) = activity.homeFragment!!.requireView().findViewById<TextView>(R.id.helloName).text.toString()
        val (activity, _) = offlineStart(serverDown = true) {
            signUp()
            val profile = viewModel(ProfileViewModel::class.java).apply { setFirstLastname("Ann", "Lee") }
            await { profile.busy.value == true }
            SessionStore.session.setFirstName(null) // only the server has the names
            SessionStore.session.setLastName(null)
            val home = launch()
            await { home.homeFragment?.isVisible == true }
            assertEquals("Ann Lee", hello(home))
        }
        val button = activity.splashFragment!!.requireView().findViewById<TextView>(R.id.offlineButton)
        assertEquals(activity.getString(R.string.splashOfflineButton), button.text.toString())
        button.performClick()
        await { activity.homeFragment?.isVisible == true }
        assertTrue(!App.isOnline && App.isGuest)
        assertEquals("Ann Lee", hello(activity))
    }

    /** A returning user's start while the server is down offers Retry; once it is back, one Retry logs in once and goes on to the home a normal start shows. */
    @Test
    fun retryOnceTheServerIsBackLoadsHomeAsAStartDoes() {
        fun home(activity: NewMainActivity) = activity.homeFragment?.isVisible == true &&
            activity.homeFragment!!.requireView().shownTexts().containsAll(listOf("Ann Lee", "New fares", "Questions and answers"))
        signUp()
        val profile = viewModel(ProfileViewModel::class.java).apply { setFirstLastname("Ann", "Lee") }
        await { profile.busy.value == true }
        val normal = launch()
        await { home(normal) }
        leave()
        CryptoUtils.cachedValue = null // a new start logs in again
        SessionStore.session.setFirstName(null) // only the server has the names
        SessionStore.session.setLastName(null)
        server.stop()
        val activity = launch()
        await { snackbarText(activity) == activity.getString(R.string.snackbarErrorException) }
        server.start()
        val logins = server.sessions(SessionStore.userId)
        (activity.supportFragmentManager.findFragmentByTag("DialogSnackBar") as DialogFragment).requireView().findViewById<View>(R.id.snackbarAction).performClick()
        await { home(activity) }
        assertEquals(logins + 1, server.sessions(SessionStore.userId))
    }

    /** The review prompt comes once 3 writes succeeded, at most every 23 days; each answer is recorded, and after agreeing it never comes again. */
    @Test
    fun reviewPromptRules() {
        val activity = startSignedIn()
        activity.reviewManager = FakeReviewManager(activity)
        val status = app.getSharedPreferences("review_status", 0)
        val monthAgo = { status.edit().putLong("question-last-time", System.currentTimeMillis() - 24L * 24 * 3600 * 1000).commit() }
        fun answer(button: Int?): Boolean {
            ShadowDialog.reset()
            activity.maybeShowReviewDialog()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog? ?: return false
            assertEquals(activity.getString(R.string.reviewDialogMessage), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog.getButton(button!!).performClick()
            idle(1)
            assertFalse(dialog.isShowing)
            return true
        }
        AppHelpers.cardWritten = true // a card write succeeded in this run
        status.edit().putInt("success-writing-count", 2).commit()
        assertFalse(answer(null))
        status.edit().putInt("success-writing-count", 3).commit()
        assertTrue(answer(DialogInterface.BUTTON_NEGATIVE))
        assertEquals(1, status.getInt("question-count", 0))
        assertFalse(answer(null)) // asked today
        monthAgo()
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE))
        assertTrue(status.getBoolean("viewed-before", false))
        monthAgo()
        assertFalse(answer(null))
    }
}
