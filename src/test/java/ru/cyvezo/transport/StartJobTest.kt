/*
 * Drives the launcher activity through ScreenTest's helpers and checks what a user meets at start:
 * the region step on a first start, home and the settings list for a signed-up user, the PIN pad
 * on later starts, and each sign-up step up to home. Server answers arrive off the main thread, so
 * every step waits with await until a fragment turns visible. Screens are reached through fragment
 * tags and the fields of NewMainActivity and SignupFragment.
 */
package ru.cyvezo.transport

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import androidx.biometric.fingerAccepted
import androidx.fragment.app.Fragment
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import app.ui2.PinPadFragment
import app.ui2.enter
import app.ui.SignupRegionFragment
import app.ui2.SignupFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import ru.cyvezo.transport.accounts.type
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R
import stubs.server.StubAndroidKeyStore
import java.time.Duration

/** Start, PIN at start and navigation at screen level. */
class StartJobTest : ScreenTest() {
    /** A first start leads to sign-up's region step, showing the region the server offers. */
    @Test
    fun firstStart_showsSignupRegionStep() {
        val activity = launch()
        var step: SignupRegionFragment? = null
        // Each poll looks the step up again, because the fragment may not exist yet. The loop ends
        // only once the region name has text, which comes from the server's answer.
        await {
            step = activity.supportFragmentManager.findFragmentByTag("signup_fragment")
                ?.let { (it as SignupFragment).cityFragment }?.takeIf { it.isVisible }
            step?.currentName?.text?.isNotEmpty() == true
        }
        assertEquals("Region 55", step!!.currentName.text.toString())
        assertTrue(step!!.requireView().findViewById<View>(R.id.buttonNext).isShown)
    }

    /** A returning user's start reaches the main screen; the profile tab shows the settings list. */
    @Test
    fun returningUser_reachesHome_andProfileTabShowsSettings() {
        val activity = startSignedIn()
        assertTrue(activity.bottomNavigation.isShown)
        assertEquals(activity.getString(R.string.bottomNavTitleHomе), activity.bottomNavigation.menu.getItem(0).title)

        // Switching tabs builds the profile screen; its settings child becomes visible only after
        // the looper runs, hence the wait.
        activity.selectProfileTab()
        await { activity.profileFragment?.settingsFragment?.isVisible == true }
    }

    /** A PIN set on the pad guards the next start, also after leaving with Back twice; the right PIN opens the app on home, and so does the finger. */
    @Test
    fun pinProtectedStart_asksForThePin_thenOpensHome() {
        // The key store is installed and biometrics are reported as available before sign-up. The
        // finger check near the end then waits for the pad to show its biometric frame.
        StubAndroidKeyStore.install()
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        signUp()
        val first = launch()
        await { first.homeFragment?.isVisible == true }
        // The pad is opened with action 8901 to set a PIN. The check below shows that a start
        // opens it with 8900, so the two entries are told apart by this number.
        first.goToPinpadFragment(8901, true)
        await { first.pinpadFragment?.isVisible == true }
        // The same PIN is entered twice. Only after the second entry is the PIN asserted as set.
        pad(first).enter("2580")
        pad(first).enter("2580")
        assertTrue(SessionStore.isPinSecure())

        val second = start(NewMainActivity::class.java, shadowOf(first).nextStartedActivity) // the pad's reload() restarts the activity
        second.selectHomeTab() // the user leaves with Back twice; the process lives on, the next start asks for the PIN
        await { second.homeFragment?.isVisible == true }
        second.onBackPressed()
        second.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(second.isFinishing)
        // Only a new launch in the same process shows the pad; the earlier start that was left
        // with Back does not count.
        val activity = launch()
        await { activity.pinpadFragment?.isVisible == true }
        assertEquals(8900, pad(activity).actionFragment)
        pad(activity).enter("2580")
        await { activity.homeFragment?.isVisible == true }

        // These two are cleared so that the third launch lacks the session the PIN unlock left.
        // That launch must unlock again, this time by finger.
        SessionStore.ctrlMagic = null
        CryptoUtils.cachedValue = null
        val byFinger = launch()
        await { byFinger.pinpadFragment?.biometricFrame?.visibility == View.VISIBLE }
        pad(byFinger).biometricFrame.performClick()
        fingerAccepted(byFinger)
        await { byFinger.homeFragment?.isVisible == true }
    }

    /** Region, e-mail with the offer accepted, the mailed code, the city of two, names, a PIN: the new account opens home in its city. */
    @Test
    fun signup_throughEachStep_opensHome() {
        // The server is swapped for the two-city one before launch, so the app reads the new
        // api.url from its first request.
        serveTwoCities()
        val activity = launch()
        // A step counts only when its fragment is visible and SignupFragment has stopped loading.
        // Otherwise a tap could land while the previous request is still running.
        fun <F : Fragment> step(of: (SignupFragment) -> F?): F {
            var screen: F? = null
            await { screen = activity.signupFragment?.let(of)?.takeIf { it.isVisible && activity.signupFragment?.isLoading == false }; screen != null }
            return screen!!
        }
        val region = step { it.cityFragment }
        await { region.currentName.text.isNotEmpty() }
        region.requireView().findViewById<View>(R.id.buttonNext).performClick()

        val mail = step { it.mailFragment }
        assertEquals(activity.getString(R.string.cardAmountNext), mail.getCodeButton.text.toString())
        mail.editEmail.setText("new@example.org")
        val offer = mail.requireView().findViewById<CheckBox>(R.id.offerCheckBox)
        // This first tap, made before the box was ever checked, must send nothing. Checking and
        // then unchecking the box is what shows the offer error.
        tap(mail.getCodeButton) // the offer not accepted: nothing is sent
        offer.isChecked = true
        offer.isChecked = false
        assertEquals(activity.getString(R.string.signupEmailOfferError), mail.offerError.takeIf { it.isShown }?.text.toString())
        tap(mail.getCodeButton)
        // A tap with the offer unchecked starts no loading and makes the server mail no code. The
        // third tap, after the box is checked, goes through.
        assertFalse(activity.signupFragment!!.isLoading)
        assertNull(server.signupCode("new@example.org"))
        offer.isChecked = true
        tap(mail.getCodeButton)

        val confirm = step { it.servicesFragment }
        confirm.codeInputView.type(server.signupCode("new@example.org")!!)
        // The field is also given focus the way Robolectric reports it, matching what a user's
        // typing leaves behind.
        shadowOf(activity).setCurrentFocus(confirm.codeInputView) // the typed-in field: Robolectric reports only a focus set so
        assertEquals(activity.getString(R.string.signupConfirmButton), confirm.buttonConfirm.text.toString())
        confirm.buttonConfirm.performClick()

        val city = step { it.menuFragment }
        tap(city.requireView().findViewById(R.id.selectedCity))
        await { city.cityBottomSheet?.isVisible == true }
        val list = city.cityBottomSheet!!.recyclerView
        // The list is measured and laid out so that its rows get view holders. Position 1 is the
        // second city, "Town", which serveTwoCities added after the region's own city.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        await { city.currentName.text.toString() == "Town" }
        city.requireView().findViewById<View>(R.id.buttonNext).performClick()

        val profile = step { it.profileFragment }
        profile.editFirstName.setText("Ann")
        profile.editLastName.setText("Lee")
        assertEquals(activity.getString(R.string.cardAmountNext), profile.requireView().findViewById<Button>(R.id.buttonNext).text.toString())
        profile.requireView().findViewById<Button>(R.id.buttonNext).performClick()

        val secure = step { it.secureFragment }
        assertEquals(activity.getString(R.string.pinPadBiometricTitle), secure.fingerprintText.text.toString())
        // Choosing the passcode leads Next to the PIN pad, where the PIN is entered twice as
        // above.
        secure.passcode.isChecked = true
        secure.requireView().findViewById<Button>(R.id.buttonNext).performClick()
        await { activity.pinpadFragment?.isVisible == true }
        pad(activity).enter("1357")
        pad(activity).enter("1357")
        await { activity.homeFragment?.isVisible == true }
        assertTrue(SessionStore.hasUserId() && SessionStore.isPinSecure())
        // The server's copy of the profile proves the names were sent, and the toolbar proves that
        // home opened in the chosen city.
        assertEquals("Ann", server.user(SessionStore.userId)!!.profile["name-first"].asString)
        assertEquals("Town", activity.toolbarHomeTitle.text.toString())
        assertNotNull(activity.bottomNavigation.menu.findItem(activity.mapItemId))
    }

    /**
     * The cast fails if the fragment under this tag is not a PinPadFragment. If no fragment is
     * there, the cast of null fails as well.
     */
    private fun pad(activity: NewMainActivity) = activity.supportFragmentManager.findFragmentByTag("pinpad_fragment") as PinPadFragment
}
