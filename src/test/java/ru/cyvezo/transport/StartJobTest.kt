package ru.cyvezo.transport

import android.view.View
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import app.ui2.PinPadFragment
import app.ui2.enter
import app.ui.SignupRegionFragment
import app.ui2.SignupFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

/** J01 start, J02 PIN at start and J05 navigation at screen level. */
class StartJobTest : ScreenTest() {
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
        val activity = startSignedIn()
        assertTrue(activity.bottomNavigation.isShown)
        assertEquals(activity.getString(R.string.bottomNavTitleHomе), activity.bottomNavigation.menu.getItem(0).title)

        activity.selectProfileTab()
        await { activity.profileFragment?.settingsFragment?.isVisible == true }
    }

    /** J02: a PIN set on the pad guards the next start; the right PIN opens the app on home. */
    @Test
    fun pinProtectedStart_asksForThePin_thenOpensHome() {
        signUp()
        val first = launch()
        await { first.homeFragment?.isVisible == true }
        first.goToPinpadFragment(8901, true)
        await { first.pinpadFragment?.isVisible == true }
        pad(first).enter("2580")
        pad(first).enter("2580")
        assertTrue(SessionStore.isPinSecure())

        SessionStore.ctrlMagic = null // the next start: the key is sealed again
        CryptoUtils.cachedValue = null
        val activity = launch()
        await { activity.pinpadFragment?.isVisible == true }
        assertEquals(8900, pad(activity).actionFragment)
        pad(activity).enter("2580")
        await { activity.homeFragment?.isVisible == true }
    }

    private fun pad(activity: NewMainActivity) = activity.supportFragmentManager.findFragmentByTag("pinpad_fragment") as PinPadFragment
}
