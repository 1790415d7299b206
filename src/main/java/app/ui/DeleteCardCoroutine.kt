/*
 * Removes a virtual card and then rebuilds the view model's card state. The cached per-number maps
 * drop the card, the status flags are pulsed, and the card list is fetched again to repost the
 * full list and the not-yet-known list.
 */
package app.ui

import app.prefs.FeatureFlags
import ru.cyvezo.transport.fragment.VirtualCardViewModel

class DeleteCardCoroutine(
    val viewModel: VirtualCardViewModel,
    val cardNumber: String,
) {

    suspend fun run() {
        viewModel.awaitIdleSession()
        val virtualCardWorker = viewModel.cardWorkerProvider.getVirtualCardWorker()
        virtualCardWorker.removeCard(cardNumber)
        try {
            viewModel.cardsNumbersInfo.getValue()?.remove(cardNumber)
            viewModel.cardVisualInfos.getValue()?.remove(cardNumber)
            viewModel.cardExpDateStatuses.getValue()?.remove(cardNumber)
        } catch (e: Exception) {
        }
        // Each flag gets true then false through postValue, and LiveData delivers only the latest
        // posted value when both land before the main thread runs, so observers may see only
        // false.
        viewModel.checkingStatus.postValue(true)
        viewModel.checkingStatus.postValue(false)
        viewModel.cardsUpdating.postValue(true)
        viewModel.cardsUpdating.postValue(false)
        viewModel.preloadRunning.postValue(false)
        val workerProvider = viewModel.cardWorkerProvider
        // The background card check starts only when no user cards remain.
        if (workerProvider.getVirtualCardWorker().getUserCardsList().isEmpty()) {
            viewModel.startBackgroundCardCheck()
        }
        try {
            viewModel.cardsUserList = workerProvider.getApiWorker().getCardManager().getCardList()
        } catch (e: Exception) {
            // A failed fetch stops here, so none of the lists below are reposted.
            return
        }
        try {
            viewModel.userCardsList.postValue(viewModel.cardsUserList)
            // Keeps the cards whose number is absent from the cardsNumbersInfo values, e.g. user
            // cards A, B, C with info holding B leaves A and C.
            viewModel.cardsList.postValue(viewModel.cardsUserList.filter { cardList ->
                !viewModel.cardsNumbersInfo.getValue()?.values?.map { it.number }
                    .orEmpty()
                    .contains(cardList.number)
            })
            FeatureFlags.hasNfcMode2()
            viewModel.activeCardsList.postValue(emptyList())
            viewModel.refreshActivatableProfiles()
        } catch (e: Exception) {
        }
    }
}
