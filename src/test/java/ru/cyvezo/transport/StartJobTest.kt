package ru.cyvezo.transport

import android.view.View
import app.ui.SignupRegionFragment
import app.ui2.SignupFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ps55.omka.R

/** J01 start and J05 navigation at screen level. */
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
}
