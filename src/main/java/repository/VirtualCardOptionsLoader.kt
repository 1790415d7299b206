/*
 * Fetches card options for every configured sector in parallel and indexes them by sector. If one
 * request throws, coroutineScope cancels the others and load rethrows.
 */
package repository

import app.prefs.FeatureFlags
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import ru.cyvezo.transport.api.models.card.CardOptions
import ru.cyvezo.transport.api.models.card.CardSectorItem

class VirtualCardOptionsLoader(
    private val manager: VirtualCipurseCardManager,
    private val keyOne: ByteArray,
    private val keyTwo: ByteArray,
    private val keyThree: ByteArray,
) {

    suspend fun load(): Map<Int, CardOptions> = coroutineScope {
        val sectors = FeatureFlags.getCardSectors()
            .map(CardSectorItem::sector)

        // Each sector gets its own async call, so the requests run concurrently.
        val deferred = sectors.map { sector ->
            async {
                manager.fetchCardState(sector, keyOne, keyTwo, keyThree)
            }
        }

        // Null results are dropped, so a sector with no options is absent from the map. Results
        // are matched by their own sector field, e.g. sectors [1, 2] with results [null,
        // options(sector=1)] give {1}.
        deferred.awaitAll()
            .filterNotNull()
            .toMutableList()
            .let { results ->
                HashMap<Int, CardOptions>().apply {
                    for (sector in sectors) {
                        // A later result for the same sector replaces an earlier one
                        for (options in results) {
                            if (options.sector != sector) continue

                            put(sector, options)
                        }
                    }
                }
            }
    }
}
