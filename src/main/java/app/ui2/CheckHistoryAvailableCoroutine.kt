/*
 * Sets loading to true only when a card or NFC mode flag is on, NFC is allowed and fetching
 * operations for cardNumber returns at least one item; every other case and any exception set it
 * to false.
 */
package app.ui2

import app.prefs.FeatureFlags
import ru.cyvezo.transport.activity.SharedCardInfoViewModel

suspend fun SharedCardInfoViewModel.checkHistoryAvailable() {
    try {
        val res = if (FeatureFlags.hasCardMode0() || FeatureFlags.hasNfcMode1()) {
            if (FeatureFlags.isNfcAllowed()) {
                val items = cityExport.notificationWorker.getOperationsByNumber(
                    0,
                    1,
                    cardNumber
                )
                items.isNotEmpty()
            } else {
                false
            }
        } else false
        loading.setValue(res)
    } catch (_: Exception) {
        loading.setValue(false)
    }
}
