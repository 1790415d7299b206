/*
 * Refreshes the status of every given card concurrently in the supplied scope and waits for all of
 * them. Only then, and only when withImages is set, it starts a second concurrent round that syncs
 * each card's images sector by sector. Each card and each sector has its own catch, so one failure
 * never stops the others and the task itself never reports it. Card data read at the start of a
 * sync is re-read whenever a sector reports a changed image, so later sectors and the optional
 * final state request see current bytes.
 */
package repository

import app.prefs.FeatureFlags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class CheckUserCardsTask(
    private val scope: CoroutineScope,
    private val cardIds: List<String>,
    private val withImages: Boolean,
    private val forceRefresh: Boolean,
    private val repository: VirtualCipurseCardManager
) {
    suspend operator fun invoke() {
        // The sector list is read once and shared by every card's sync.
        val sectors = FeatureFlags.getCardSectors().map { it.sector }

        val refreshJobs = ArrayList<kotlinx.coroutines.Deferred<Unit>>()
        for (cardId in cardIds) {
            refreshJobs.add(scope.async<Unit> {
                try {
                    repository.checkCardStatus(cardId)
                } catch (e: Exception) {
                    // A failing card must not stop the refresh of the others
                }
            })
        }
        // The status round has to finish first, because syncCard decides from the last stored
        // status.
        refreshJobs.awaitAll()

        if (withImages) {
            val syncJobs = ArrayList<kotlinx.coroutines.Deferred<Unit>>()
            for (cardId in cardIds) {
                syncJobs.add(scope.async { syncCard(cardId, sectors) })
            }
            syncJobs.awaitAll()
        }
    }

    private suspend fun syncCard(cardId: String, sectors: List<Int>) {
        try {
            // Cards whose last status is not 200 are skipped without any sync.
            if (repository.cardWorker.getCardLastStatus(cardId) != 200) return
            // A null card throws here, and the outer catch drops only this card.
            val card = repository.cardWorker.getCard(cardId)!!
            val cardKey = repository.buildFile3F00Data(card)
            var cardData = repository.getFile5F01Bytes(card)
            val sessionKey = repository.getCardKeysFromKeystore(cardId, cardKey)!!
            val options = VirtualCardOptionsLoader(repository, sessionKey, cardKey, cardData).load()

            for (sector in sectors) {
                val sectorOptions = options[sector]
                if (sectorOptions == null || sectorOptions.sync != 1) continue
                // The flag is checked again for each sector, so turning it off mid-sync skips the
                // remaining sectors.
                if (!FeatureFlags.isCardSyncEnabled()) continue
                try {
                    val syncItem = repository.syncCardImage(cardId, sector, sessionKey, cardKey, cardData)
                    if (syncItem.imagePresence) {
                        // The card image changed, so its data has to be read again
                        val refreshedCard = repository.cardWorker.getCard(cardId)!!
                        cardData = repository.getFile5F01Bytes(refreshedCard)
                    }
                } catch (e: Exception) {
                    // A failing sector must not stop the sync of the others
                }
            }

            if (forceRefresh) {
                // This uses cardData after any re-reads done in the sector loop.
                repository.getCardState(sessionKey, cardKey, cardData)
            }
        } catch (e: Exception) {
            // A failing card must not stop the sync of the others
        }
    }
}
