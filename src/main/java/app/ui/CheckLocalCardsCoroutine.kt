/*
 * Asks the card manager behind the view model's worker provider to check local user cards,
 * swallowing any Exception thrown.
 */
package app.ui

import ru.cyvezo.transport.fragment.VirtualCardViewModel

suspend fun checkLocalCards(
    viewModel: VirtualCardViewModel
) {
    try {
        val cardWorker = viewModel.cardWorkerProvider.getApiWorker().getCardManager()
        cardWorker.checkLocalUserCards()
    } catch (e: Exception) {
        // failures are ignored
    }
}
