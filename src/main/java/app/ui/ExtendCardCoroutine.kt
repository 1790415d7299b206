/*
 * Extends a card through the card manager, then reloads the cached card lists; only API errors
 * reach the view model's error event. A run waits for an idle session and marks an update in
 * progress. It then publishes the issue operation, sets the card's last status and clears the
 * operation again. The in-progress flag is cleared on every way out of the first block,
 * cancellation included. However the reload step ends, the periodic card check is then started
 * again in the view model scope.
 */
package app.ui

import androidx.lifecycle.viewModelScope
import app.coroutines.CoroutineUtils
import app.error.APIException
import app.error.ViewModelException
import app.prefs.FeatureFlags
import app.prefs.Logging
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.cyvezo.transport.api.models.card.CardIssueOperation
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import kotlin.coroutines.coroutineContext

class ExtendCardCoroutine(
    private val viewModel: VirtualCardViewModel,
    private val cardToken: String,
    private val extendFrom: Int,
    private val extendTo: Int
) {
    suspend fun run() {
        try {
            viewModel.awaitIdleSession()
            viewModel.updateInProgress = true
            // The non-null assertion throws when no id matches the token; that exception is not an
            // APIException, so the catch below drops it without posting an error.
            val lastNumber = viewModel.findCardIdByNumber(cardToken)!!
            val uid: CardIssueOperation = viewModel
                .cardWorkerProvider.getApiWorker().getCardManager().getCardIssueUrl(extendFrom, extendTo, cardToken)
                .run { CardIssueOperation(lastNumber, this) }
            viewModel.issueOperation.value = uid
            viewModel.lastNumber = lastNumber
            viewModel.cardWorkerProvider.getVirtualCardWorker().updateCardLastStatus(lastNumber, 1)
            viewModel.issueOperation.value = null
            viewModel.updateCardsInfo(true)
        } catch (e: Exception) {
            if (e is CancellationException) {
                viewModel.updateInProgress = false
                throw e
            }
            // Errors are posted only while this coroutine is still active, so a cancelled caller
            // gets no error event.
            if (e is APIException && CoroutineUtils.isActive(coroutineContext)) viewModel.errorEvent.value = ViewModelException(e, false)
        }
        // This runs after success or a handled failure, so the in-progress flag never stays set.
        viewModel.updateInProgress = false
        try {
            viewModel.cardsUserList = viewModel.cardWorkerProvider.getApiWorker().getCardManager().getCardList()
            viewModel.userCardsList.value = viewModel.cardsUserList
            viewModel.cardsList.value = viewModel.cardsUserList.filter {
                it.number !in (viewModel.cardsNumbersInfo.value?: HashMap<String, CardListItem>()).values.map {
                    it.number
                }
            }
            FeatureFlags.hasNfcMode2()
            viewModel.activeCardsList.value = emptyList()
            viewModel.refreshActivatableProfiles()
        }
        catch (e: Exception) {}
        Logging.log("PERIODIC JOB", "RE-START", false)
        // Launched in viewModelScope rather than in this coroutine, so the periodic job keeps
        // running after run returns and stops when the view model is cleared.
        viewModel.viewModelScope.launch {
            viewModel.runVirtualCardPeriodicCheckJob(this, false)
        }
    }
}
