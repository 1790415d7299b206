/*
 * Shows a cancelable dialog saying NFC is off. The positive button closes it and opens the system
 * NFC settings, while the negative button or cancelling only closes it.
 */
package screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import ru.cyvezo.transport.R

/**
 * Tells the user that NFC is off and offers to open the system NFC settings.
 */
class NfcDisabledDialog(private val context: Context, private val activity: Activity) {

    fun show() {
        AlertDialog.Builder(context)
            .setCancelable(true)
            .setTitle(context.getString(R.string.nfcDisabledDialogTitle))
            .setMessage(context.getString(R.string.nfcDisabledDialogMessage))
            .setPositiveButton(context.getString(R.string.nfcDisabledDialogPositive)) { dialog, _ ->
                dialog.dismiss()
                // The settings screen is started from the activity rather than from context, so no
                // new-task flag is needed.
                activity.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
            }
            .setNegativeButton(context.getString(R.string.nfcDisabledDialogNegative)) { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
