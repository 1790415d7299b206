/*
 * Serves as a NewMainActivity result callback: it sets the host's firstResume flag, then enables
 * NFC foreground dispatch for the reader activity and ignores any exception.
 */
package app.ui2

import android.app.Activity
import app.prefs.MifareReader
import ru.cyvezo.transport.activity.NewMainActivity

class NfcEnableCallback(
    private val hostActivity: NewMainActivity,
    private val readerActivity: Activity
) : NewMainActivity.ResultCallback {

    override fun onResult() {
        try {
            hostActivity.firstResume = true

            MifareReader.NfcHelper.enableForegroundDispatch(readerActivity)
        } catch (e: Exception) {
        }
    }
}
