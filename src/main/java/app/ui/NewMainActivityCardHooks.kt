package app.ui

import android.content.Context
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * A payment started outside the app is still open: its operation was saved under
 * "deeplink-operation" and processLaunchIntent has not consumed it yet.
 */
fun NewMainActivity.isPaymentPending(): Boolean =
    !getSharedPreferences("settings", Context.MODE_PRIVATE).getString("deeplink-operation", "").isNullOrEmpty()

/** Brings up the card tab, where the pending payment is shown (registration prompt for guests). */
fun NewMainActivity.enableSurfaces() {
    goToCardOrHome()
}

/**
 * The user was sent to the system NFC payment settings; the NFC-off prompt of onResume is not
 * offered again when the user comes back.
 */
fun NewMainActivity.onNfcPaymentSettingsOpened() {
    firstResume = false
}
