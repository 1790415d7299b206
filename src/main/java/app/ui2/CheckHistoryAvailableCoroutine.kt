package app.ui2

import app.prefs.FeatureFlags
import ru.cyvezo.transport.activity.SharedCardInfoViewModel

suspend fun SharedCardInfoViewModel.checkHistoryAvailable() {
    try {
        val res = if (FeatureFlags.hasCardMode0() || FeatureFlags.hasNfcMode1()) {
            if (FeatureFlags.isNfcAllowed()) {
                val items = cityExport.operationsWorker.getOperationsByNumber(
                    0,
                    1,
                    cardNumber
                )
                items.isNotEmpty()
            } else {
                false
            }
        } else false
        loading.k(res)
    } catch (_: Exception) {
        loading.k(false)
    }
}
