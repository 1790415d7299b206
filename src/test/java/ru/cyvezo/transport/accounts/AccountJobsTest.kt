package ru.cyvezo.transport.accounts

import android.os.Looper
import androidx.lifecycle.ViewModel
import app.prefs.CryptoUtils
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import app.ui2.CheckRegistrationCoroutine
import app.ui2.SplashLoginTask
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.App
import ru.cyvezo.transport.AppComponentImpl
import ru.cyvezo.transport.ViewModelFactory
import ru.cyvezo.transport.activity.SplashFragmentViewModel
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.fragment.PersonalEditFragmentViewModel
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.SettingsFragmentViewModel
import ru.cyvezo.transport.fragment.SignupConfirmFragmentViewModel
import ru.cyvezo.transport.fragment.SignupEmailFragmentViewModel
import stubs.server.StubServer

/**
 * The account jobs through the app's own graph (App → component → view models → workers →
 * Retrofit) against the server stand-in: sign-up, the profile editors, notifications and log-out.
 */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private lateinit var server: StubServer
    private val component get() = (RuntimeEnvironment.getApplication() as App).generatedComponent() as AppComponentImpl
    private val viewModels by lazy { ViewModelFactory(component, null) }

    private inline fun <reified VM : ViewModel> viewModel(): VM = viewModels.hiltViewModelMap[VM::class.java.name]!!.get() as VM

    @Before
    fun freshInstall() {
        server = StubServer().start()
        System.setProperty("api.url", server.url)
        // SessionStore and the session keys live for the whole JVM: read them back from this test's empty settings.
        CryptoUtils.secretKey = null
        CryptoUtils.cachedValue = null
        FeatureFlags.features = null
        SessionStore.loadSettings()
        SessionStore.loadProfile()
        SessionStore.region = 0
        SessionStore.ctrlMagic = null
        // Push news on makes the login subscribe to a push topic, which needs the push service (none here): off.
        SessionStore.savePushNews(false)
    }

    @After
    fun stop() = server.stop()

    /** Lets the main looper run (view model scopes) while the calls finish off it, until [done] holds. */
    private fun await(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(100)
        }
        throw AssertionError("no answer in 40 s")
    }

    /** The sign-up screens' steps: region, e-mail, then the code the server mailed. */
    private fun signUp(email: String) {
        viewModel<RegionMapViewModel>().selectRegion(RegionItem(55, "Region 55"))
        val emailStep = viewModel<SignupEmailFragmentViewModel>()
        emailStep.submitSignupFirstStep(email)
        await { emailStep.isEmailValid.value == true }
        val confirm = viewModel<SignupConfirmFragmentViewModel>()
        confirm.onConfirmEmail(server.signupCode(email))
        await { confirm.isLoading.value == true }
    }

    /** The name screen's editor once it has shown the names it fetched on opening. */
    private fun openNameEditor() = viewModel<PersonalEditFragmentViewModel>().also { vm -> await { vm.phoneValid.value == false } }

    private val user get() = server.user(SessionStore.userId)!!

    /** A start without an account goes to sign-up; the next start of an account logs it in. */
    @Test
    fun start_withoutAccountAsksToSignUp_withAccountLogsIn() {
        val first = viewModel<SplashFragmentViewModel>()
        runBlocking { CheckRegistrationCoroutine(first).checkRegistration() }
        assertEquals(true, first.notAuthorized.value)

        signUp("ida@example.org")
        CryptoUtils.secretKey = null
        CryptoUtils.cachedValue = null
        SessionStore.userId = 0
        val next = viewModel<SplashFragmentViewModel>()
        runBlocking {
            CheckRegistrationCoroutine(next).checkRegistration()
            SplashLoginTask(this, next).login()
        }
        assertEquals(false, next.notAuthorized.value)
        assertNull(next.regionsState.value)
        assertNotNull(CryptoUtils.cachedValue)
    }

    /** Sign-up through the server: an account and a session. */
    @Test
    fun signUp_givesAnAccountAndASession() {
        signUp("ann@example.org")
        assertTrue(SessionStore.hasUserId())
        assertEquals("ann@example.org", user.email)
        assertEquals(55, SessionStore.region)
        assertNotNull(CryptoUtils.cachedValue)
    }

    @Test
    fun signUp_wrongCodeOrBadAddressIsRefused() {
        val emailStep = viewModel<SignupEmailFragmentViewModel>()
        emailStep.submitSignupFirstStep("not an address")
        await { emailStep.isError.value == true }
        assertNull(server.signupCode("not an address"))

        viewModel<RegionMapViewModel>().selectRegion(RegionItem(55, "Region 55"))
        emailStep.submitSignupFirstStep("bob@example.org")
        await { emailStep.isEmailValid.value == true }
        val confirm = viewModel<SignupConfirmFragmentViewModel>()
        val code = server.signupCode("bob@example.org")!!
        confirm.onConfirmEmail(if (code == "1111") "2222" else "1111")
        await { confirm.isError.value == true }
        assertFalse(SessionStore.hasUserId())
        // the right code still works after a wrong one
        confirm.onConfirmEmail(code)
        await { confirm.isLoading.value == true }
        assertTrue(SessionStore.hasUserId())
    }

    @Test
    fun editName_afterTheSessionExpiredLogsInAgain() {
        signUp("dan@example.org")
        val editor = openNameEditor()
        val token = CryptoUtils.cachedValue
        server.expireSessions()
        editor.save("Dan", "")
        await { editor.nameValid.value == true || editor.profile.value != null }
        assertEquals("Dan", user.profile["name-first"].asString)
        assertNotEquals(token, CryptoUtils.cachedValue)
    }

    @Test
    fun logOut_endsTheServerSessionAndForgetsTheAccount() {
        signUp("gus@example.org")
        val account = user
        assertEquals(1, account.apps.size)
        viewModel<SettingsFragmentViewModel>().logout()
        await { !SessionStore.hasUserId() }
        assertEquals(0, account.apps.size)
        assertNull(CryptoUtils.cachedValue)
        assertEquals("", SessionStore.getEmail())
    }
}
