package ru.cyvezo.transport

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModel
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.AmountFragment
import app.ui.CardBalanceFragment
import app.ui.PurchaseFragment
import app.ui2.TransportCardFragment
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import app.prefs.CryptoUtils
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.SignupConfirmFragmentViewModel
import ru.cyvezo.transport.fragment.SignupEmailFragmentViewModel
import stubs.server.StubServer

/**
 * Screen-level runs: the launcher activity on an online device (permissions granted, Firebase's provider started),
 * against the server stand-in; [signUp] makes a user the way the sign-up screens' view models do.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // views get the sizes a phone gives them, so [tap] sees what a user sees
abstract class ScreenTest {
    lateinit var server: StubServer
    val app get() = RuntimeEnvironment.getApplication() as App
    protected val started = mutableListOf<ActivityController<*>>()

    @Before
    fun device() {
        resetProcess()
        server = StubServer().start()
        System.setProperty("api.url", server.url)
        CryptoUtils.secretKey = null
        CryptoUtils.cachedValue = null
        FeatureFlags.features = null
        SessionStore.loadSettings()
        SessionStore.loadProfile()
        SessionStore.region = 0
        SessionStore.ctrlMagic = null
        SessionStore.savePushNews(false) // push news on needs the push service (none here)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        FirebaseApp.clearInstancesForTest() // Firebase is process-wide: this run's App starts it anew
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
    }

    @After
    fun stop() {
        // Destroyed activities cancel their scopes: nothing of this run lands on the next test's main looper
        leave()
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
        resetProcess()
        dataDirs.forEach { it.deleteRecursively() }
    }

    /** Process-wide state a start leaves (other tests share the sandbox). */
    private fun resetProcess() {
        App.currentActivity = null
        App.isFlagA = false
        App.isFlagB = false
        App.isStarted = false
        App.firstNavigation = true
        SessionStore.userId = 0
        CryptoUtils.cachedValue = null
    }

    /** The user leaves the app: every started activity is destroyed. */
    fun leave() {
        started.forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
    }

    fun launch(): NewMainActivity = start(NewMainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** Starts [type] as the system does for [intent] (stopped after the test). */
    fun <A : Activity> start(type: Class<A>, intent: Intent): A = Robolectric.buildActivity(type, intent).also { started += it }.setup().get()

    /** The system recreates [activity] from its saved state, as after a rotation or a restart of the process. */
    @Suppress("UNCHECKED_CAST")
    fun <A : Activity> recreate(activity: A): A = started.first { it.get() === activity }.recreate().get() as A

    fun await(done: () -> Boolean) {
        val end = System.nanoTime() + Duration.ofMinutes(2).toNanos() // slow machines: the first start loads much
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)) // the splash hands off after a delay
            if (done()) return
            Thread.sleep(100)
        }
        Thread.getAllStackTraces().forEach { (t, st) -> println("$t\n  " + st.take(12).joinToString("\n  ")) }
        fail("the screen did not come in")
    }

    /**
     * A user's tap on [view]: it fails unless the view is shown, has a width and a height, lies inside its window and,
     * when enabled, takes the touch (no other view over it); the touch goes down and up in the middle of what shows of it.
     */
    fun tap(view: View) {
        val name = runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault(view.toString())
        val seen = Rect()
        assertTrue("$name is not shown", view.isShown)
        assertTrue("$name has no size: ${view.width}x${view.height}", view.width > 0 && view.height > 0)
        assertTrue("$name lies outside its window", view.getGlobalVisibleRect(seen) && seen.intersect(0, 0, view.rootView.width, view.rootView.height))
        val (x, y) = seen.exactCenterX() to seen.exactCenterY()
        val down = SystemClock.uptimeMillis()
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)) // past the tap timeout of scrolling parents
        val pressed = view.isPressed
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        assertTrue("$name does not take the touch: another view is over it", pressed || !view.isEnabled)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The text of the snackbar sheet on screen, if one is. */
    fun snackbarText(activity: NewMainActivity): String? =
        (activity.supportFragmentManager.findFragmentByTag("DialogSnackBar") as DialogFragment?)
            ?.takeIf { it.dialog?.isShowing == true }?.view?.findViewById<TextView>(ru.ps55.omka.R.id.snackbarMessage)?.text?.toString()

    fun <VM : ViewModel> viewModel(type: Class<VM>): VM =
        type.cast(ViewModelFactory(app.generatedComponent() as AppComponentImpl, null).hiltViewModelMap[type.name]!!.get())

    /** Signs [email] up through sign-up's view models (region 55, e-mail, the code the server mailed). */
    fun signUp(email: String = "user${System.nanoTime()}@example.org") {
        viewModel(RegionMapViewModel::class.java).selectRegion(RegionItem(55, "Region 55"))
        val emailStep = viewModel(SignupEmailFragmentViewModel::class.java)
        emailStep.submitSignupFirstStep(email)
        await { emailStep.isEmailValid.value == true }
        viewModel(SignupConfirmFragmentViewModel::class.java).onConfirmEmail(server.signupCode(email))
        await { SessionStore.hasUserId() }
        CryptoUtils.cachedValue = null // the next start logs in again
    }

    /** The server stand-in again, on a copy of its data whose region has a second city, "Town" with one point (deleted after the test). */
    fun serveTwoCities() {
        val data = File(System.getProperty("java.io.tmpdir"), "cities${System.nanoTime()}").apply { mkdirs() }
        File("stubs/server/data").listFiles()!!.forEach { it.copyTo(File(data, it.name)) }
        File(data, "maps.json").writeText(File(data, "maps.json").readText().trim().removeSuffix("]") +
            """,{"id":2,"name":"Town","updated":"20261101090000","content":{"groups":[{"id":1,"name":"Sales points"}],""" +
            """"features":[{"id":1,"group":1,"name":"Card sale","filter":1,"display":1}],""" +
            """"tags":[{"name":"Town kiosk","address":"3 Town street","lat":55.1,"lng":73.5,"status":1,"features":[1]}]}}]""")
        server.stop()
        server = StubServer(data).start()
        System.setProperty("api.url", server.url)
        dataDirs += data
    }
    private val dataDirs = mutableListOf<File>()

    /** A signed-up user's start, up to the home screen. */
    fun startSignedIn(): NewMainActivity {
        signUp()
        val activity = launch()
        await { activity.homeFragment?.isVisible == true }
        return activity
    }

    /** The view of a balance page's sector [index], as the user swipes to it. */
    fun sectorPage(page: CardBalanceFragment, index: Int): View {
        page.balancePager.setCurrentItem(index, false)
        await { (page.balancePager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(index) != null }
        return (page.balancePager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(index)!!.itemView
    }

    /** What a balance page shows on each sector's page. */
    fun balances(page: CardBalanceFragment) = (0 until page.balancePager.adapter!!.itemCount).map {
        sectorPage(page, it).findViewById<TextView>(ru.ps55.omka.R.id.balanceText).text.toString()
    }

    /** A payment page's redirect to the provider's finish page [url], as the WebView asks its client before following it. */
    fun finishPage(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A top-up of 100 from a balance page's wallet [add] with the user's saved bank card: amount, purchase (its change area
     * opens the pay-method picker, the chosen card marked, closed again), billing's page (unpaid), then the waiting screen polling.
     */
    fun topUpUnpaid(tab: TransportCardFragment, add: View) {
        server.user(SessionStore.userId)!!.paymethods.add(com.google.gson.JsonObject().apply {
            addProperty("id", "m1"); addProperty("type", 1); addProperty("name", "4276*1111"); addProperty("expdate", "1129")
        })
        add.performClick()
        await { tab.childFragmentManager.findFragmentByTag("amount_fragment")?.isVisible == true }
        val amount = tab.childFragmentManager.findFragmentByTag("amount_fragment") as AmountFragment
        amount.amountEditText.setText("100")
        amount.requireView().findViewById<View>(ru.ps55.omka.R.id.addText).performClick()
        await { tab.childFragmentManager.findFragmentByTag("purchase_fragment")?.isVisible == true }
        val purchase = tab.childFragmentManager.findFragmentByTag("purchase_fragment") as PurchaseFragment
        assertEquals("100 \u20BD", purchase.priceText.text.toString())
        await { purchase.paymethodList.size == 2 } // the saved card, and a new one
        tap(purchase.paymethodChangeView)
        await { purchase.pendingItem?.isVisible == true }
        val chosen = purchase.pendingItem!!.requireView().findViewById<RecyclerView>(ru.ps55.omka.R.id.paymethodList)
            .findViewHolderForAdapterPosition(purchase.pendingItem!!.adapter.selectedPosition)!!.itemView.findViewById<View>(ru.ps55.omka.R.id.controlFlag)
        assertTrue(chosen.isShown && chosen.width > 0 && chosen.height > 0) // the card to be charged is marked
        purchase.pendingItem!!.dismiss()
        tap(purchase.payText)
        await { tab.payFragment?.isVisible == true }
        val web = tab.payFragment!!.webView!!
        assertTrue(URL(shadowOf(web).lastLoadedUrl).readText().contains("unpaid"))
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, finishPage("https://api.cardpay.example/finish.html"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        await { tab.helpFragment?.isVisible == true }
        await { tab.sharedModel.operation.value?.status == 0 }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(tab.helpFragment!!.isVisible)
    }
}
