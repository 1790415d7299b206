package app.prefs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.provider.Settings
import ru.cyvezo.transport.virtualcard.HCEService

/**
 * Whether the phone pays with the app's emulated card by default, and the way to the system
 * screen that makes it the default.
 */
object HceSupportHelper {

    private fun component(context: Context) = ComponentName(context, HCEService::class.java)

    /** True when the phone has NFC with card emulation and the app's service is not the default for payments. */
    fun isHceSetupRequired(context: Context): Boolean {
        val adapter = NfcAdapter.getDefaultAdapter(context) ?: return false
        return try {
            !CardEmulation.getInstance(adapter).isDefaultServiceForCategory(component(context), CardEmulation.CATEGORY_PAYMENT)
        } catch (e: Exception) {
            false
        }
    }

    fun shouldShowHceSettingsDialog(context: Context): Boolean = isHceSetupRequired(context)

    /** Asks the system to make the app's service the payment default; falls back to the NFC payment settings. */
    fun openHceSettings(context: Context, newTask: Boolean) {
        val intent = Intent(CardEmulation.ACTION_CHANGE_DEFAULT)
            .putExtra(CardEmulation.EXTRA_SERVICE_COMPONENT, component(context))
            .putExtra(CardEmulation.EXTRA_CATEGORY, CardEmulation.CATEGORY_PAYMENT)
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            val settings = Intent(Settings.ACTION_NFC_PAYMENT_SETTINGS)
            if (newTask) settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(settings)
        }
    }
}
