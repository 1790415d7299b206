/*
 * Reads the pipe-separated card numbers stored for the current region group and region, asks the
 * card worker for each card's expiry date and validity status, and publishes the resulting map to
 * the view model.
 */
package app.ui

import app.prefs.SessionStore
import ru.cyvezo.transport.App
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus

fun updateCardsExpDate(owner: VirtualCardViewModel) {
    val result = kotlin.collections.HashMap<String, VirtualCardExpDateStatus>()

    val groupName = SettingsKeys.getRegionalVCardGroupName(SessionStore.getRegionGroup(), SessionStore.getRegion())

    val prefs = App.getInstance().getSharedPreferences(groupName, 0)
    val arrayJson = prefs.getString("virtual-card-user-set", null)
    // A missing preference gives no cards and an empty published map; "a|b" gives two entries.
    var cardsList: Collection<String> = if (arrayJson != null) arrayJson.split("|") else kotlin.collections.emptyList()
    val cardsSnapshot: ArrayList<String> = ArrayList(cardsList)

    for (accountNumber in cardsSnapshot) {
        // A card whose lookup throws is left out of the map and does not stop the loop.
        try {
            val expDate = owner.cardWorkerProvider.getVirtualCardWorker().getCardExpdate(accountNumber)
            val status = owner.cardWorkerProvider.getVirtualCardWorker().cardExpDateValid(expDate)
            result.put(accountNumber, status)
        } catch (ignored: Exception) {
        }
    }
    owner.cardExpDateStatuses.value = result
}
