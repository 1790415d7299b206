/*
 * Drives a signed-in user's settings screens on the profile tab through the running activity, and
 * checks each change in two places: the stub server's user record (its profile map and apps list)
 * and the app's own state (SessionStore or the text on screen). A @Before step signs in with
 * startSignedIn. The helpers then switch to the profile tab, click a row, and poll with await
 * until ProfileFragment holds the wanted child fragment, visible and no longer loading, so no test
 * acts on a half-built screen. The JVM default Locale is captured when each test instance is built
 * and set back after each test.
 */
package ru.cyvezo.transport.accounts

import android.content.DialogInterface
import android.graphics.Rect
import android.hardware.biometrics.BiometricManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.util.AppHelpers
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import app.ui.RegionBottomSheetFragment
import app.ui.SettingsFragment
import app.ui2.ProfileFragment
import app.ui2.enter
import com.google.gson.JsonObject
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import ru.cyvezo.transport.ScreenTest
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.utils.codeInputView.CodeInputView
import ru.ps55.omka.R
import stubs.server.StubAndroidKeyStore

/** Types [code] into the field as its keys would, after clearing what it holds. */
internal fun CodeInputView.type(code: String) = ("\u007f\u007f\u007f\u007f" + code).forEach {
    // Each character becomes one key code. The delete marker becomes KEYCODE_DEL, and a digit
    // becomes KEYCODE_0 plus its offset: for example '7' gives KEYCODE_0 + 7, which is KEYCODE_7.
    // The four leading deletes empty a field holding up to four digits before the new code goes
    // in.
    val key = if (it == '\u007f') KeyEvent.KEYCODE_DEL else KeyEvent.KEYCODE_0 + (it - '0')
    // Only ACTION_DOWN events are sent, and they go straight to the view's onKeyDown rather than
    // through the window's key dispatch.
    onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))
}

/** A signed-in user's settings rows (profile tab) and the screens they open. */
class SettingsScreenTest : ScreenTest() {
    /**
     * This is reassigned whenever a test restarts the app (restartedIn and the fingerprint test),
     * so every helper works on the newest activity.
     */
    private lateinit var activity: NewMainActivity
    /**
     * JUnit builds a new instance for each test, so this holds the default in force when that test
     * began.
     */
    private val locale = Locale.getDefault()
    /**
     * The user is looked up again on every read from the current SessionStore.userId, and the !!
     * throws once no such user exists. Tests that sign out take a copy first (see logOut).
     */
    private val user get() = server.user(SessionStore.userId)!!

    @Before
    fun signedIn() {
        activity = startSignedIn()
    }

    @After
    fun language() = Locale.setDefault(locale)

    private fun <F : Fragment> shown(of: (ProfileFragment) -> F?): F {
        var screen: F? = null
        // The lambda stores the fragment in the outer var because await only sees the Boolean.
        // Requiring isLoading to be false keeps a test from acting on a screen whose data is still
        // on its way.
        await { screen = activity.profileFragment?.let(of)?.takeIf { it.isVisible && activity.profileFragment?.isLoading == false }; screen != null }
        // Safe to unwrap: await only returns after screen was set to a non-null fragment.
        return screen!!
    }

    private fun settings(): SettingsFragment {
        // Switching to the profile tab on every call lets a test reach the settings again after it
        // has opened a sub-screen, as the e-mail and fingerprint tests do.
        activity.selectProfileTab()
        return shown { it.settingsFragment }
    }

    /**
     * The row is clicked with performClick, so a row outside the visible area is still reached.
     */
    private fun open(row: (SettingsFragment) -> View) = row(settings()).performClick()

    private fun confirmDialog() {
        // Waits until a dialog is showing. The cast then assumes the newest dialog is an androidx
        // AlertDialog, whose positive button is pressed.
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun RecyclerView.click(text: String) {
        // The list is measured with a zero spec and laid out at a fixed 1000 by 2000 size so that
        // its rows are bound and attached as children. Without this, childCount can be zero in the
        // headless test and first would find nothing.
        measure(0, 0)
        layout(0, 0, 1000, 2000)
        (0 until childCount).map { getChildAt(it) }.first { text in texts(it) }.performClick()
    }

    /** The words [views] show: the strings [ids], in the app's language. */
    private fun words(views: List<TextView>, vararg ids: Int) = assertEquals(ids.map { activity.getString(it) }, views.map { it.text.toString() })

    /**
     * Joins the text of every TextView in the tree with single spaces; a non-text leaf adds an
     * empty string. For example, a row holding "Region" and "43" yields "Region 43", and click
     * matches by substring.
     */
    private fun texts(view: View): String = if (view is ViewGroup) (0 until view.childCount).joinToString(" ") { texts(view.getChildAt(it)) }
        else (view as? TextView)?.text?.toString() ?: ""

    /** The edited names are saved and shown in the settings' name rows. */
    @Test
    fun name_isSavedAndShownInSettings() {
        // The edit icon opens the profile editor as a child screen of ProfileFragment.
        tap(settings().personalEditIcon)
        val editor = shown { it.profileEditFragment }
        words(listOf(editor.buttonSave), R.string.favoriteCardDialogSave)
        editor.editFirstName.setText("Cid")
        editor.editLastName.setText("Lee")
        editor.buttonSave.performClick()
        // This passes only once the settings screen is back and visible with the new first name,
        // which shows that saving also closed the editor.
        await { activity.profileFragment?.settingsFragment?.takeIf { it.isVisible }?.firstNameValue?.text?.toString() == "Cid" }
        assertEquals("Lee", activity.profileFragment!!.settingsFragment!!.secondNameValue.text.toString())
        // The server keeps the first name under the profile key "name-first".
        assertEquals("Cid", user.profile["name-first"].asString)
    }

    /** A new address takes only the code mailed to it; the profile then shows it. */
    @Test
    fun email_changesWithTheMailedCode() {
        // The current address is kept to show that a wrong code changes nothing.
        val old = SessionStore.getEmail()
        tap(settings().emailChange)
        val edit = shown { it.editEmailFragment }
        words(listOf(edit.getCodeButton), R.string.cardAmountNext)
        // The editor opens prefilled with the signed-in address.
        assertEquals(old, edit.editEmail.text.toString())
        edit.editEmail.setText("eve@example.net")
        edit.getCodeButton.performClick()
        val confirm = shown { it.childFragment }
        words(listOf(confirm.buttonConfirm), R.string.signupConfirmButton)
        // The stub server exposes the code it mailed to the new address.
        val code = server.signupCode("eve@example.net")!!
        // Picks whichever of "1111" and "2222" differs from the real code, so the first attempt is
        // always wrong.
        confirm.codeInputView.type(if (code == "1111") "2222" else "1111")
        confirm.buttonConfirm.performClick()
        // Waiting here lets the rejection settle before the server record is checked.
        await { confirm.descriptionText.movementMethod != null } // the resend link is offered
        // After the rejected code, the server still holds the old address.
        assertEquals(old, user.profile["email-address"].asString)

        // type first deletes the wrong digits, then enters the mailed code.
        confirm.codeInputView.type(code)
        confirm.buttonConfirm.performClick()
        await { user.profile["email-address"].asString == "eve@example.net" }
        // settings() reopens the profile tab, so this reads the row as a user returning to it
        // would.
        assertEquals("eve@example.net", settings().emailValue.text.toString())
    }

    /** Another region picked in the location screen is saved. */
    @Test
    fun location_regionChangeIsSaved() {
        // The location row opens the location screen as dataFragment.
        open { it.location }
        val location = shown { it.dataFragment }
        words(listOf(location.saveButton), R.string.locationSaveButtonText)
        // The region name loads asynchronously. "Region 55" is the region the signed-in user
        // starts in.
        await { location.regionName.text.toString() == "Region 55" }
        tap(location.regionSelectArrow)
        // The region picker is a bottom sheet added to the location screen's child fragment
        // manager under this tag.
        await { location.childFragmentManager.findFragmentByTag("RegionBottomSheetDialogFragment") != null }
        (location.childFragmentManager.findFragmentByTag("RegionBottomSheetDialogFragment") as RegionBottomSheetFragment).recyclerView.click("Region 43")
        // The picked region shows at once and enables Save. Nothing is stored until Save is
        // tapped.
        assertEquals("Region 43", location.regionName.text.toString())
        assertTrue(location.saveButton.isEnabled)
        tap(location.saveButton)
        // A finished save both stores 43 in SessionStore and disables the button again.
        await { SessionStore.region == 43 && !location.saveButton.isEnabled }
    }

    /** The location screen loads again while the app is in the background: back in front, its city row still names the city. */
    @Test
    fun location_loadedInTheBackground_keepsTheCityName() {
        open { it.location }
        val location = shown { it.dataFragment }
        // The test waits until the first load has ended and the city row is filled, so the later
        // check compares against a known name.
        await { location.locationModel.isLoading.value == false && location.currentNameCity.text.toString() == "City" }
        // started holds the controllers of the activities the test began. The one owning this
        // activity is picked by identity.
        val host = started.first { it.get() === activity }
        // Pausing and stopping the activity puts the app in the background before the reload.
        host.pause().stop()
        // The reload runs while the activity is stopped, so its results arrive with no visible
        // screen.
        location.locationModel.update()
        await { location.locationModel.isLoading.value == false }
        // Restarting and resuming the activity brings the app back to the front. The city row must
        // still name the city afterwards.
        host.restart().resume()
        assertEquals("City", location.currentNameCity.text.toString())
    }

    /** The e-mail switches are sent to the account and shown so when the screen opens again. */
    @Test
    fun notifications_emailSwitchesAreSentAndKept() {
        open { it.notifications }
        val screen = shown { it.cardFragment }
        words(listOf(screen.newsTitle, screen.systemPush, screen.systemEmail, screen.newsPushTitle, screen.newsEmailTitle), R.string.appBarTitleNews,
            R.string.notificationsPush, R.string.notificationsEmail, R.string.notificationsPush, R.string.notificationsEmail)
        // Each label is checked against its own switch, for the news push and the news e-mail
        // rows.
        for ((label, switch) in listOf(screen.newsPushTitle to screen.newsPush, screen.newsEmailTitle to screen.newsEmail)) {
            val (l, s) = listOf(label, switch).map { v -> Rect().also { v.getGlobalVisibleRect(it) } }
            // Being beside means the label's vertical centre lies within the switch's
            // top-to-bottom span, and the label ends at or left of the switch's left edge.
            assertTrue("${label.text} is not beside its switch", l.centerY() in s.top..s.bottom && l.right <= s.left)
        }
        // The expected values are the opposites of the current states, since each switch is
        // clicked once.
        val news = !screen.newsEmail.isChecked
        val system = !screen.systemEmail.isChecked
        screen.newsEmail.performClick()
        screen.systemEmail.performClick()
        // The test waits until both keys reach the server and the profile has stopped loading, so
        // the values read next are final.
        await { user.profile.has("email-news") && user.profile.has("email-notify") && activity.profileFragment?.isLoading == false }
        // The server stores each switch as 1 for on and 0 for off.
        assertEquals(if (news) 1 else 0, user.profile["email-news"].asInt)
        assertEquals(if (system) 1 else 0, user.profile["email-notify"].asInt)

        // Opening the screen again checks that it shows the saved state rather than the one left
        // in the old views.
        open { it.notifications }
        val again = shown { it.cardFragment }
        assertEquals(news to system, again.newsEmail.isChecked to again.systemEmail.isChecked)
    }

    /** The account's devices are listed, this phone's marked "now"; a confirmed swipe removes another. */
    @Test
    fun devices_listedAndOneRemoved() {
        // Adds a second device with id 7 to the account on the server. The signed-in phone is the
        // other entry.
        user.apps.add(JsonObject().apply {
            addProperty("id", 7); addProperty("vendor", "Other"); addProperty("model", "Phone")
            addProperty("platform", 1); addProperty("version", "1.0"); addProperty("access", "20261201120000")
        })
        open { it.devices }
        val list = shown { it.mainFragment }
        await { list.adapter.itemCount == 2 }
        // This phone's row is found through the adapter as the item whose id is not 7, then by its
        // position in the device list.
        val phone = list.requireView().findViewById<RecyclerView>(R.id.deviceList).findViewHolderForAdapterPosition(list.adapter.items.indexOfFirst { it.id != 7 })!!.itemView
        // The expected date is the "now" string with each space widened to three, so "a b" is
        // expected as "a   b".
        assertEquals(app.getString(R.string.now).replace(" ", "   "), phone.findViewById<TextView>(R.id.deviceDate).text.toString()) // this phone's row
        assertTrue(phone.findViewById<View>(R.id.controlFlag).isShown)
        // The swipe is sent to the adapter directly, at the position of device 7, and is confirmed
        // in the dialog that follows.
        list.adapter.onSwipeLeft(list.adapter.items.indexOfFirst { it.id == 7 })
        confirmDialog()
        await { list.adapter.itemCount == 1 }
        // The server's list keeps only this phone.
        assertEquals(1, user.apps.size)
        assertFalse(user.apps.any { it["id"].asInt == 7 })
    }

    /** Picks the language [code] in the settings' language sheet. */
    private fun pickLanguage(code: String) {
        val settings = settings()
        // The language row opens the settings helper sheet, whose list holds one row per language.
        settings.language.performClick()
        await { settings.settingsHelper?.isVisible == true }
        // The row is matched by its name in the current app language: ruLanguage for "ru",
        // enLanguage for any other code.
        settings.settingsHelper!!.recyclerView.click(settings.getString(if (code == "ru") R.string.ruLanguage else R.string.enLanguage))
    }

    /** The restart the sheet asked for, in [code]: the tabs read in that language. */
    private fun restartedIn(code: String) {
        // The language must have changed before the app's restart intent is read.
        await { AppHelpers.appLanguage() == code }
        // The restart the app requested is read from the activity's shadow. It must target
        // NewMainActivity.
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(NewMainActivity::class.java.name, restart.component!!.className)
        leave()
        // leave() winds the old activity down before the new one starts from the restart intent.
        activity = start(NewMainActivity::class.java, restart)
        await { activity.homeFragment?.isVisible == true }
        // The first tab's title is expected as "Главная" for Russian and "Home" for English.
        assertEquals(if (code == "ru") "Главная" else "Home", activity.bottomNavigation.menu.getItem(0).title.toString())
    }

    /** The language sheet restarts the app in the other language, and back; the current one restarts nothing. */
    @Test
    fun language_otherOneRestartsTheAppInIt() {
        // The expected languages come from the one currently in effect, so the test runs the same
        // from either starting language.
        val (current, other) = if (AppHelpers.appLanguage() == "ru") "ru" to "en" else "en" to "ru"
        // Drains the activity starts already queued, so that the next read only sees what the
        // language picks start.
        while (shadowOf(activity).nextStartedActivity != null) Unit
        pickLanguage(current)
        await { true }
        // Picking the language already in effect started no activity.
        assertNull(shadowOf(activity).nextStartedActivity)

        // The switch to the other language and the switch back each go through a full restart.
        pickLanguage(other)
        restartedIn(other)
        pickLanguage(current)
        restartedIn(current)
    }

    /** The fingerprint switch sets a PIN on the pad; switched off, the PIN stays and the next start asks it with no finger. */
    @Test
    fun fingerprint_offKeepsThePin_andTheVersionIsShown() {
        // The stub key store and a biometric manager that reports it can authenticate are
        // installed before the switch is used.
        StubAndroidKeyStore.install()
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        // The version row shows settingsVersion formatted with "1.0".
        assertEquals(activity.getString(R.string.settingsVersion, "1.0"), settings().versionText.text.toString())
        with(settings()) { // and each title and row its word
            words(listOf(personalTitle, firstNameTitle, secondNameTitle, contactTitle, emailTitle, cardsTitle, favorites, virtual, paymethods, securityTitle,
                pincodeText, biometricText, otherText, settingsTitle, notifications, location, devices, language, logoutText),
                R.string.appBarTitlePersonalEdit, R.string.settingsFirstName, R.string.settingsSecondName, R.string.settingsContactTitle,
                R.string.appBarTitleEmailEdit, R.string.settingsCardsTitle, R.string.appBarTitleFavoriteCards, R.string.settingsVirtualCards,
                R.string.appBarTitlePaymethods, R.string.settingsAppEnterTitle, R.string.settingsAppEnterPin, R.string.pinPadBiometricTitle,
                R.string.settingsAppEnterOther, R.string.nfcDisabledDialogPositive, R.string.appBarTitleNotificationsEdit,
                R.string.appBarTitleLocationEdit, R.string.appBarTitleDevices, R.string.settingsLanguage, R.string.logoutDialogPositive)
        }
        // The biometric switch opens the PIN pad. The PIN is entered twice, once to set it and
        // once to repeat it.
        settings().biometric.performClick()
        await { activity.pinpadFragment?.isVisible == true }
        activity.pinpadFragment!!.enter("2580")
        activity.pinpadFragment!!.enter("2580")
        // A PIN and the biometric flag are both set after the second entry.
        assertTrue(SessionStore.isPinSecure() && SessionStore.isBiometricSecure())

        activity = start(NewMainActivity::class.java, shadowOf(activity).nextStartedActivity) // the pad restarts the app
        // A second click turns biometrics off. The PIN set before stays.
        settings().biometric.performClick()
        assertTrue(SessionStore.isPinSecure())
        assertFalse(SessionStore.isBiometricSecure())

        SessionStore.ctrlMagic = null // the next start: the key is sealed again
        CryptoUtils.cachedValue = null
        // launch() starts the app anew, which must go through the PIN pad.
        val next = launch()
        await { next.pinpadFragment?.isVisible == true }
        assertEquals(8900, next.pinpadFragment!!.actionFragment)
        // The biometric frame stays invisible, so this start asks only for the PIN.
        assertEquals(View.INVISIBLE, next.pinpadFragment!!.biometricFrame.visibility)
    }

    /** A confirmed log-out ends the account's session and brings back sign-up. */
    @Test
    fun logOut_confirmedReturnsToSignup() {
        // Taken before logging out: afterwards SessionStore has no user id, so user could no
        // longer find the account.
        val account = user
        tap(settings().logout.apply { requestRectangleOnScreen(Rect(0, 0, width, height), true) }) // scrolled to, as a user does
        confirmDialog()
        await { activity.signupFragment?.isVisible == true }
        assertFalse(SessionStore.hasUserId())
        // The account's list of app sessions on the server is emptied by the log-out.
        assertEquals(0, account.apps.size)
    }

    /** Removing the profile (the "other" sheet, confirmed) deletes the account on the server and brings back sign-up. */
    @Test
    fun removeProfile_confirmedDeletesTheAccount() {
        // The id is kept because SessionStore loses it once the profile is removed.
        val id = SessionStore.userId
        open { it.otherText }
        // The "other" row opens the sheet held in the settings fragment's accountHolder.
        val sheet = shown { it.settingsFragment?.accountHolder }
        words(listOf(sheet.requireView().findViewById(R.id.removeProfile)), R.string.removeProfileTitle)
        sheet.requireView().findViewById<View>(R.id.removeProfile).performClick()
        confirmDialog()
        await { activity.signupFragment?.isVisible == true }
        assertFalse(SessionStore.hasUserId())
        // The server no longer has a user under the old id.
        assertNull(server.user(id))
    }
}
