/*
 * Suspending purchase routine that creates a card and reports through the view model's LiveData.
 * It sets loading first, then publishes the created card, then sets ready. A non-null cardWorker
 * takes priority. Otherwise the operations API is tried, and the city export's API worker is used
 * when that gives null. Any exception stops loading and posts the error to the profile, but only
 * while the scope is still active.
 */
package app.ui

import app.util.ViewModelHelpers
import app.prefs.FeatureFlags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import repository.CardOperationsApi
import repository.CardWorker
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.fragment.PurchaseFragmentViewModel

suspend fun purchaseCoroutine(scope: CoroutineScope, model: PurchaseFragmentViewModel, cardWorker: CardWorker?, cardWorkerKey: String?, cardTypeId: Int, tariffId: Int, amount: Int, paymethod: PaymethodItem?, periodId: Int, enabled: Boolean, operationsApi: CardOperationsApi?, cardKey: String) {
    val enabledFlag = if (enabled) 1 else 0
    try {
        model.getIsLoading().setValue(true)
        if (cardWorker != null) {
            // Without a chosen paymethod, the type comes from FeatureFlags.cardPurchaseFlag and
            // the id is null; the other two create calls repeat this rule.
            val type: Int = if (paymethod == null) FeatureFlags.cardPurchaseFlag else paymethod.type
            val id: String? = if (paymethod == null) null else paymethod.id
            // cardWorkerKey must be non-null on this path, or the !! throws and the catch reports
            // it as an error.
            val cardDto = cardWorker.createCard(cardWorkerKey!!, cardTypeId, tariffId, amount, type, periodId, enabledFlag, id)
            model.getCardCreated().setValue(cardDto)
        } else {
            // Falls back to the repository when no operations API is given or it returns nothing
            var operation = if (operationsApi == null) {
                null
            } else {
                operationsApi.createCard(
                    cardTypeId, tariffId, amount,
                    if (paymethod == null) FeatureFlags.cardPurchaseFlag else paymethod.type,
                    periodId, enabledFlag, if (paymethod == null) null else paymethod.id)
            }
            if (operation == null) {
                operation = model.getCityExport().getApiWorker().createCard(
                    cardKey, cardTypeId, tariffId, amount,
                    if (paymethod == null) FeatureFlags.cardPurchaseFlag else paymethod.type,
                    periodId, enabledFlag, if (paymethod == null) null else paymethod.id)
            }
            model.getCardCreated().setValue(operation)
        }
        model.getReady().setValue(true)
    } catch (e: Exception) {
        // A cancelled scope skips these updates, leaving the loading state as it was.
        if (scope.coroutineContext.isActive) {
            model.getIsLoading().setValue(false)
            ViewModelHelpers.postError(e, false, model.getProfile())
        }
    }
}
