/*
 * Loads card state per sector for the sectors listed in feature flags, first loading their keys in
 * parallel, then fetching state in parallel for each sector image the manager holds.
 */
package repository

import app.error.APIException
import app.prefs.FeatureFlags
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import ru.cyvezo.transport.api.models.card.CardState

internal class MifareCardStateLoader(
    private val manager: MifareCardManager
) {
    suspend fun load(): Map<Int, CardState> = coroutineScope {
        val sectors = FeatureFlags.getCardSectors()
            .map { it.sector }
        val sectorTasks = sectors
            .map { sector -> async { manager.loadSectorKey(manager.getOwnerId(), manager.getCardUid(), sector) } }
        sectorTasks.awaitAll()
        // Fails with -20 when no keys are held and -21 when no sector images are held.
        if (manager.getSectorKeys().isEmpty()) throw APIException(-20)
        if (manager.getSectorImages().isEmpty()) throw APIException(-21)
        val stateTasks = manager.getSectorImages().map { (sector, sectorImage) ->
            async { manager.fetchCardState(manager.getCardUid(), sectorImage, manager.getOwnerId(), sector) }
        }
        val cardStateList = stateTasks.awaitAll().filterNotNull()
        val stateMap: MutableMap<Int, CardState> = mutableMapOf()
        // Null results are already dropped; only flagged sectors appear, with the last match
        // winning.
        sectors.forEach { s ->
            cardStateList.forEach { st -> if (st.sector == s) stateMap[s] = st }
        }
        return@coroutineScope stateMap
    }
}
