/*
 * Looks up each virtual card number saved for the current region group and region, asks the card
 * worker for its profile info, and publishes the resulting map to the view model in one
 * assignment.
 */
package app.ui

import app.prefs.SessionStore
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys

fun updateCardsProfileInfo(vm: VirtualCardViewModel) {
    val x = HashMap<String, Int?>()
    val prefGroup = SessionStore.regionGroup
    val prefRegion = SessionStore.region
    val keyGroup = SettingsKeys.getRegionalVCardGroupName(prefGroup, prefRegion)

    // Numbers are stored as one pipe-separated string; with nothing saved, an empty map is
    // published.
    val currentCardNumbers = Settings.getString(keyGroup, "virtual-card-user-set", null)?.split("|") ?: emptyList<String>()
    for (cardNumber in currentCardNumbers) {
        val cardProfileInfo = vm.cardWorkerProvider.getVirtualCardWorker().getCardProfileInfo(cardNumber)

        x[cardNumber] = cardProfileInfo
    }
    vm.cardNumbersToStatus.value = x
}
