/*
 * Maps each virtual card id saved for the current region to its loaded flag, publishing the map to
 * the view model.
 */
package app.ui

import ru.cyvezo.transport.App
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import app.prefs.SessionStore

fun UpdateCardsBlockedTask(model: VirtualCardViewModel) {
    val map = HashMap<String, Boolean>()
    val group = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)

    // Stored ids are pipe-separated; with no setting, an empty map is published.
    var cardIds = Settings.getString(group, "virtual-card-user-set", null)?.let{ it.split("|") } ?: emptyList()

    cardIds.forEach{
        map[it] = App.isCardLoaded(it)
    }

    model.cardFlags.value = map

    return
}
