/*
 * Loads payment methods into the model and keeps isLoading true while the load runs.
 */
package app.ui

import app.prefs.FeatureFlags
import ru.cyvezo.transport.fragment.PurchaseFragmentViewModel

class PurchasePaymethodsLoader(val model: PurchaseFragmentViewModel) {

    suspend fun load() {
        model.isLoading.value = true
        // A disabled flag, a null result and any exception all end as an empty list, so paymethods
        // is never set to null.
        model.paymethods.value = try {
            if (FeatureFlags.isCardPurchase1()) {
                model.cityExport.settingsWorker.getPaymethods()
            } else null
        } catch (e: Exception) {
            null
        } ?: listOf()

        model.isLoading.value = false
    }
}
