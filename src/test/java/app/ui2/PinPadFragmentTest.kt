package app.ui2

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import androidx.core.graphics.ColorUtils
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.App
import ru.cyvezo.transport.AppComponentImpl
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R
import stubs.server.StubServer

internal fun PinPadFragment.type(digits: String) {
    val keys = listOf(button0, button1, button2, button3, button4, button5, button6, button7, button8, button9)
    for (d in digits) {
        keys[d - '0'].performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

internal fun PinPadFragment.enter(pin: String) {
    type(pin)
    okButton.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The PIN pad sets a PIN that then guards the account's key, and takes it off; the pad's entry rules. */
@RunWith(RobolectricTestRunner::class)
class PinPadFragmentTest {
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer().start()
        System.setProperty("api.url", server.url)
        CryptoUtils.secretKey = null
        CryptoUtils.cachedValue = null
        SessionStore.loadSettings()
        SessionStore.loadProfile()
        SessionStore.ctrlMagic = null
        // Push news on makes the login subscribe to a push topic, which needs the push service (none here): off.
        SessionStore.savePushNews(false)
    }

    @After
    fun stop() = server.stop()

    private fun openPad(action: Int): PinPadFragment {
        val activity = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
        activity.goToPinpadFragment(action, true)
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag("pinpad_fragment") as PinPadFragment
    }

    @Test
    fun pinSet_thenOnlyThatPinOpensTheAccountKey() {
        runBlocking {
            val workers = ((RuntimeEnvironment.getApplication() as App).generatedComponent() as AppComponentImpl).workerDependencyProvider.get()
            workers.cardWorker.login("pin@example.org")
            workers.cardWorker.changePassword(server.signupCode("pin@example.org")!!)
        }
        val key = SessionStore.decryptSecretKey()!!
        val create = openPad(8901)
        create.enter("2580")
        create.enter("2580")
        assertTrue(SessionStore.isPinSecure())
        assertFalse(SessionStore.isBiometricSecure()) // no keystore here: the PIN phrase isn't stored, so no fingerprint unlock

        // The next start: the key is sealed until the PIN is entered.
        SessionStore.ctrlMagic = null
        assertNull(SessionStore.decryptSecretKey())
        openPad(8900).enter("1111")
        // (the app takes any key that decrypts without a padding error, so only "not the key" is certain)
        assertFalse(key.contentEquals(SessionStore.decryptSecretKey() ?: ByteArray(0)))
        openPad(8900).enter("2580")
        assertTrue(key.contentEquals(SessionStore.decryptSecretKey()!!))

        // Taking the PIN off needs the PIN, twice; then the key opens without it.
        val remove = openPad(8902)
        remove.enter("2580")
        remove.enter("2580")
        SessionStore.ctrlMagic = null
        assertFalse(SessionStore.isPinSecure())
        assertTrue(key.contentEquals(SessionStore.decryptSecretKey()!!))
    }

    @Test
    fun okShowsOnlyFromFourDigitsAndDeleteTakesOneBack() {
        val pad = openPad(8901)
        pad.type("123")
        assertEquals(View.INVISIBLE, pad.okButton.visibility)
        pad.type("4")
        assertEquals(View.VISIBLE, pad.okButton.visibility)
        pad.delButtonImage.performClick()
        assertEquals("123", pad.enteredPin)
        assertEquals(View.INVISIBLE, pad.okButton.visibility)
    }

    @Test
    fun newPinMustBeRepeated() {
        val pad = openPad(8901)
        val under = (pad.requireView().background ?: pad.requireActivity().window.decorView.background) as ColorDrawable
        assertTrue("the pad's title can't be read", ColorUtils.calculateContrast(pad.title.currentTextColor, under.color) >= 3.0)
        pad.enter("1234")
        assertEquals(pad.getString(R.string.pinPadRepeat), pad.subtitle.text.toString())
        assertEquals("", pad.enteredPin)
        pad.enter("1235")
        assertEquals(pad.getString(R.string.pinPadNotMatch), pad.subtitle.text.toString())
        assertEquals("", pad.enteredPin)
        assertFalse(SessionStore.isPinSecure())
    }
}
