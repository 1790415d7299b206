/*
 * Profiles are fetched in parallel in the given scope and stored before colors, because the color
 * IDs to fetch come from those fetched profiles.
 */
package repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import app.prefs.Logging as Logger

/** Reloads card profiles and the colors whose update stamp changed; any failure is ignored. */
internal suspend fun VirtualCipurseCardManager.updateCardProfilesAndColorsInfo(
    scope: CoroutineScope,
    presentOnly: Boolean,
    ids: List<Int>?
) {
    Logger.log("PROFILE_CHECK", "updateCardProfilesAndColorsInfo $presentOnly $ids", false)
    try {
        // presentOnly wins over ids; with neither, getCardProfilesIds(true) supplies the list.
        val profileIds = when {
            presentOnly -> cardWorker.getPresentCardProfilesIds()
            ids != null -> ids
            else -> cardWorker.getCardProfilesIds(true)
        }
        Logger.log("PROFILE_CHECK", "!updateCardProfilesAndColorsInfo $presentOnly $profileIds", false)

        // Fetches returning null are dropped, so only loaded profiles reach
        // updateCardProfilesInfo.
        val profiles = profileIds
            .map { scope.async { fetchCardProfile(it) } }.awaitAll().filterNotNull()
        cardWorker.updateCardProfilesInfo(profiles)

        // A stored color that is missing counts as changed whenever the profile's color has a
        // non-null updated value.
        val colorsIds = profiles.mapNotNull { it.color }.distinct()
            .mapNotNull { c -> if (c.updated != cardWorker.getCardColor(c.id)?.updated) c.id else null }

        val colors = colorsIds
            .map { scope.async { fetchCardColor(it) } }.awaitAll().filterNotNull()

        Logger.log("CARDPROFILES", "poolres $colors", false)
        cardWorker.updateCardColorsInfo(colors)
    } catch (e: Exception) {
        // errors are dropped silently
    }
}
