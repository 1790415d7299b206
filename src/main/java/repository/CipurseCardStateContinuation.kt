/*
 * Loads the card state for every sector that an earlier getCipurseCardOptions call hashed, with
 * one concurrent request per stored sector inside a coroutineScope, so one failing load cancels
 * the others.
 */
package repository

import app.error.APIException
import app.prefs.FeatureFlags
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import ru.cyvezo.transport.api.models.card.CardState

suspend fun CipurseCardManager.getCipurseCardState(): Map<Int, CardState> {
    return coroutineScope {
        val cardStates = ArrayList<Deferred<CardState?>>()
        val sectors = FeatureFlags.getCardSectors().map { it.sector }
        if (uidsBySector.isEmpty()) throw APIException(-21)
        uidsBySector.forEach { (sector: Int, mac: ByteArray) ->
            val c = async {
                loadCardStateInternal(mac, sector)
            }
            cardStates.add(c)
        }
        //<--- загрузка состояния карты
        val states = cardStates.awaitAll().filterNotNull()
        val statesBySector = HashMap<Int, CardState>()
        sectors.forEach { sector ->
            states.forEach { cardState ->
                if (cardState.sector == sector) {
                    statesBySector[sector] = cardState
                }
            }
        }
        if (statesBySector.isEmpty()) throw APIException(-21)
        statesBySector
    }
}
