/*
 * Builds card options per sector by loading sector keys in parallel through the shared manager,
 * reading each keyed block, then fetching options for each read image in parallel.
 */
package repository

import app.error.APIException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import ru.cyvezo.transport.api.models.card.CardOptions

internal class MifareCardOptionsLoader(
    private val sectors: List<Int>,
    private val manager: MifareCardManager
) {
    suspend fun load(): Map<Int, CardOptions> = coroutineScope {
        val sectorTasks = sectors.map { sector -> async { manager.loadSectorKey(manager.getOwnerId(), manager.getCardUid(), sector) } }
        sectorTasks.awaitAll()
        // Fails with -20 when no sector key loaded, and with -21 below when no block read
        // succeeded.
        if (manager.getSectorKeys().isEmpty()) throw APIException(-20)
        manager.getSectorKeys().forEach { (sector, key) ->
            val sectorImage = manager.getMifareWorker().readBlock(sector, key)
            // A null read leaves that sector out of the images, so no options are fetched for it.
            sectorImage?.let { manager.getSectorImages()[sector] = it }
        }
        if (manager.getSectorImages().isEmpty()) throw APIException(-21)
        val optionsTasks = manager.getSectorImages().map { (sector, sectorImage) ->
            async { manager.fetchCardOptions(manager.getCardUid(), sectorImage, manager.getOwnerId(), sector) }
        }
        val cardOptionsList = optionsTasks.awaitAll().filterNotNull()
        val optionsMap: MutableMap<Int, CardOptions> = mutableMapOf()
        // Only requested sectors are kept; a later option for the same sector overwrites an
        // earlier one.
        sectors.forEach { s ->
            cardOptionsList.forEach { o -> if (o.sector == s) optionsMap[s] = o }
        }
        return@coroutineScope optionsMap
    }
}
