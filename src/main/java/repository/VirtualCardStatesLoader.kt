/*
 * Loads card states for every configured sector in parallel and indexes them by sector. If one
 * request throws, coroutineScope cancels the rest and load rethrows.
 */
package repository

import app.prefs.FeatureFlags
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import ru.cyvezo.transport.api.models.card.CardSectorItem
import ru.cyvezo.transport.api.models.card.CardState

class VirtualCardStatesLoader(
    private val manager: VirtualCipurseCardManager,
    private val keyOne: ByteArray,
    private val keyTwo: ByteArray,
    private val keyThree: ByteArray,
) {

    suspend fun load(): Map<Int, CardState> = coroutineScope {
        val sectors = FeatureFlags.getCardSectors()
            .map(CardSectorItem::sector)

        // Each sector starts its own async load, so all requests run concurrently.
        sectors.map { sector ->
            async {
                manager.loadCardState(sector, keyOne, keyTwo, keyThree)
            }
        }
            .awaitAll()
            .filterNotNull()
            .toMutableList()
            .let { results ->
                HashMap<Int, CardState>().apply {
                    for (sector in sectors) {
                        // A later result for the same sector replaces an earlier one
                        for (state in results) {
                            if (state.sector != sector) continue

                            put(sector, state)
                        }
                    }
                }
            }
    }
}
