/*
 * Fetches a card's profile only when it is not cached and then refreshes the present profiles. If
 * the fetch fails, the refresh is skipped.
 */
package app.ui

import ru.cyvezo.transport.fragment.VirtualCardViewModel

suspend fun updateCardProfileCoroutine(viewModel: VirtualCardViewModel, cardId: Int) {
    try {
        val cardProfilesById = viewModel.cardProfilesById.value ?: hashMapOf()
        if (cardProfilesById[cardId] == null) {
            viewModel.cardWorkerProvider.getApiWorker().getCardManager().updateCardProfilesInfo(listOf(cardId))
        }
    } catch (e: Exception) {
        return
    }
    try {
        viewModel.updatePresentCardProfiles()
    } catch (e: Exception) {}
}
