/*
 * Maps each card number saved for the session's region group and region to its visual info and
 * publishes the map to the view model. The saved value is a "|"-joined list; a missing value
 * leaves the map empty.
 */
package app.ui

import app.prefs.SessionStore
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo

class UpdateVisualCardsCoroutine(
    private val viewModel: VirtualCardViewModel) {

    fun run() {
        val visualInfostMap: MutableMap<String, VirtualCardVisualInfo> = LinkedHashMap() // in the user's order
        val regionalVCardGroupName = SettingsKeys.getRegionalVCardGroupName(
            SessionStore.regionGroup,
            SessionStore.region
        )
        // card numbers of the region group, joined with "|"
        val cardsSet =
            Settings.getString(regionalVCardGroupName, "virtual-card-user-set", null)
        val cards = cardsSet?.split("|") ?: emptyList()
        for (cardNumber in ArrayList(cards)) {
            val cardWorker = viewModel.cardWorkerProvider.getVirtualCardWorker()
            val cardVisualInfo: VirtualCardVisualInfo = cardWorker.getCardVisualInfo(cardNumber)
            // A repeated number keeps its first position in the LinkedHashMap but takes the info
            // from its later occurrence.
            visualInfostMap[cardNumber] = cardVisualInfo
        }
        viewModel.cardVisualInfos.value = visualInfostMap
    }
}
