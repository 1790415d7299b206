package ru.cyvezo.transport

import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModel
import app.prefs.CryptoUtils
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import app.ui.SignupRegionFragment
import app.ui2.SignupFragment
import com.google.firebase.provider.FirebaseInitProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.SignupConfirmFragmentViewModel
import ru.cyvezo.transport.fragment.SignupEmailFragmentViewModel
import ru.ps55.omka.R
import stubs.server.StubServer

/** J01 start and J05 navigation at screen level: the launcher activity on an online device, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartJobTest {
    private lateinit var server: StubServer
    private val app get() = RuntimeEnvironment.getApplication() as App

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
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
    }

    @After
    fun stop() {
        server.stop()
        resetProcess()
    }

    /** Process-wide state a start leaves (other tests share the sandbox). */
    private fun resetProcess() {
        App.currentActivity = null
        App.isFlagB = false
        App.isStarted = false
        App.firstNavigation = true
        SessionStore.userId = 0
        CryptoUtils.cachedValue = null
    }

    private fun launch(): NewMainActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(NewMainActivity::class.java, launch).setup().get()
    }

    private fun await(done: () -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)) // the splash hands off after a delay
            if (done()) return
            Thread.sleep(100) // slow machines: up to a minute of real time for the calls off the main thread
        }
        fail("the screen did not come in")
    }

    /** J01: a first start leads to sign-up's region step, showing the region the server offers. */
    @Test
    fun firstStart_showsSignupRegionStep() {
        val activity = launch()
        var step: SignupRegionFragment? = null
        await {
            step = activity.supportFragmentManager.findFragmentByTag("signup_fragment")
                ?.let { (it as SignupFragment).cityFragment }?.takeIf { it.isVisible }
            step?.currentName?.text?.isNotEmpty() == true
        }
        assertEquals("Region 55", step!!.currentName.text.toString())
        assertTrue(step!!.requireView().findViewById<View>(R.id.buttonNext).isShown)
    }

    /** J01/J05: a returning user's start reaches the main screen; the profile tab shows the settings list. */
    @Test
    fun returningUser_reachesHome_andProfileTabShowsSettings() {
        val component = app.generatedComponent() as AppComponentImpl
        val viewModels = ViewModelFactory(component, null)
        fun <VM : ViewModel> vm(type: Class<VM>) = type.cast(viewModels.hiltViewModelMap[type.name]!!.get())
        vm(RegionMapViewModel::class.java).selectRegion(RegionItem(55, "Region 55"))
        val email = vm(SignupEmailFragmentViewModel::class.java)
        email.submitSignupFirstStep("ray@example.org")
        await { email.isEmailValid.value == true }
        val confirm = vm(SignupConfirmFragmentViewModel::class.java)
        confirm.onConfirmEmail(server.signupCode("ray@example.org"))
        await { SessionStore.hasUserId() }
        CryptoUtils.cachedValue = null // the next start logs in again

        val activity = launch()
        await { activity.homeFragment?.isVisible == true }
        assertTrue(activity.bottomNavigation.isShown)
        assertEquals(activity.getString(R.string.bottomNavTitleHomе), activity.bottomNavigation.menu.getItem(0).title)

        activity.selectProfileTab()
        await { activity.profileFragment?.settingsFragment?.isVisible == true }
    }
}
