/*
 * Issues a card through the card manager and then refreshes the view model's card lists and
 * restarts its periodic check job. It first waits for an idle session and sets
 * `activateInProgress` for the duration of the issue. The issue result passes through
 * `issueOperation` and `lastNumber`. Whether the user had no cards beforehand decides if a
 * background card check starts. Cancellation clears the flag and rethrows, so nothing after it
 * runs. Any other failure still reaches the reload and the job restart.
 */
package app.ui

import app.coroutines.CoroutineUtils
import app.util.ViewModelHelpers
import androidx.lifecycle.viewModelScope
import app.error.APIException
import app.prefs.FeatureFlags
import app.prefs.Logging
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.fragment.VirtualCardViewModel

/** Issues a card, then reloads the user's card lists and restarts the periodic job. */
suspend fun CoroutineScope.issueCardCoroutine(
    viewModel: VirtualCardViewModel,
    cardType: Int,
    region: Int,
    financeProfile: Int,
) {
    // Failures here other than cancellation are caught, so the card-list reload and the job restart below run.
    try {
        viewModel.awaitIdleSession()

        viewModel.activateInProgress = true
        // This is read before issuing, so it reflects the card list without the new card; only an
        // empty list leads to `startBackgroundCardCheck` at the end of this block.
        val needBgCheck = viewModel.cardWorkerProvider.getVirtualCardWorker().getUserCardsList().isEmpty()
        val result = viewModel.cardWorkerProvider.getApiWorker().getCardManager().issueCard(cardType, region, financeProfile)

        Logging.log("PAY ISSUE", "set issue result", false)
        // `issueOperation` holds the result only until it is set back to null three steps below.
        viewModel.issueOperation.value = result

        Logging.log("PAY ISSUE", "set forcing vid", false)
        viewModel.lastNumber = result.id

        Logging.log("PAY ISSUE", "set issue op null", false)
        viewModel.issueOperation.value = null

        Logging.log("PAY ISSUE", "check start bg required", false)
        viewModel.refreshCardProfile(financeProfile)
        viewModel.updateCardsInfo(true)
        if (needBgCheck) {
            Logging.log("PAY ISSUE", "satrt bg", false)
            viewModel.startBackgroundCardCheck()
        }
    }
    catch (e: Exception) {
        // On cancellation the in-progress flag is cleared here, because the rethrow skips the
        // reset below.
        if (e is CancellationException) {
            viewModel.activateInProgress = false
            throw e
        }
        // Only APIException is reported to the user, and only while the coroutine is still active; other errors are logged.
        if (e is APIException && CoroutineUtils.isActive(this.coroutineContext)) {
            ViewModelHelpers.postError(e, false, viewModel.errorEvent)
        } else if (e !is APIException) {
            Logging.log("PAY ISSUE", "issue failed: $e", false)
        }
    }
    // This is reached after success or after a non-cancellation failure, so the flag is always
    // cleared before the reload.
    viewModel.activateInProgress = false
    try {
        viewModel.cardsUserList = viewModel.cardWorkerProvider.getApiWorker().getCardManager().getCardList()
        viewModel.userCardsList.value = viewModel.cardsUserList

        val newCards = arrayListOf<CardListItem>()
        viewModel.cardsUserList.forEach { card ->
            val cardList = (viewModel.cardsNumbersInfo.value ?: hashMapOf()).values.map { it.number }
            if (card.number !in cardList) {
                newCards.add(card)
            }
        }
        viewModel.cardsList.value = newCards

        FeatureFlags.hasNfcMode2()

        viewModel.activeCardsList.value = listOf()

        viewModel.refreshActivatableProfiles()
    }
    catch (e: java.lang.Exception) { }
    Logging.log("PERIODIC JOB", "RE-START", false)
    // The job is launched in `viewModelScope`, not this scope, so it is not a child of the
    // caller's coroutine.
    CoroutineUtils.launch(viewModel.viewModelScope) { viewModel.runVirtualCardPeriodicCheckJob(this, false) }
}
