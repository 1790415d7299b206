package ru.cyvezo.transport.vcard

import android.content.ComponentName
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.nfc.cardemulation.CardEmulation
import android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.prefs.SessionStore
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.virtualcard.HCEService
import ru.ps55.omka.R

/** The virtual card screen's prompts to let the app work in the background and to make it the phone's payment app (HCE). */
class VirtualCardSettingsTest : VirtualCardTest() {
    /** The card screen with a card on the phone, opened again from the home carousel a month after its last prompt. */
    private fun cardScreenAMonthLater() {
        val activity = issueAndPay()
        val vid = activate(activity, server.user(SessionStore.userId)!!.cards.single()["number"].asString)
        Settings.putLong("settings", "virtual-card-last-background-warning", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31))
        activity.selectHomeTab()
        tapHomeCard(activity, vid)
    }

    /** The prompt showing [message], once it comes in. */
    private fun prompt(message: Int): AlertDialog {
        var dialog: AlertDialog? = null
        await {
            dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .lastOrNull { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text.toString() == app.getString(message) }
            dialog != null
        }
        return dialog!!
    }

    /** With a card on the phone whose background work the system limits, the card screen asks (at most once in 30 days); "Settings" opens the battery optimisation list. */
    @Test
    fun backgroundWorkPromptOpensBatterySettings() {
        cardScreenAMonthLater()
        val prompt = prompt(R.string.virtualCardBackgroundWorkControlDialogMessage)
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertFalse(prompt.isShowing)
    }

    /** On a phone with HCE whose payment app is another one, the next prompt's "Settings" asks the system to make the app's service the default. */
    @Test
    fun paymentPromptAsksToMakeTheAppTheDefaultForPayments() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        cardScreenAMonthLater()
        prompt(R.string.virtualCardBackgroundWorkControlDialogMessage).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(app).nextStartedActivity // the battery optimisation list
        val prompt = prompt(R.string.virtualCardStartupDialogMessage)
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val change = shadowOf(app).nextStartedActivity
        assertEquals(CardEmulation.ACTION_CHANGE_DEFAULT, change.action)
        assertEquals(ComponentName(app, HCEService::class.java), change.getParcelableExtra(CardEmulation.EXTRA_SERVICE_COMPONENT, ComponentName::class.java))
        assertEquals(CardEmulation.CATEGORY_PAYMENT, change.getStringExtra(CardEmulation.EXTRA_CATEGORY))
        assertFalse(prompt.isShowing)
    }
}
