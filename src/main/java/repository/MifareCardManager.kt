/*
 * Runs the card check and offline purchase for one MIFARE Classic card. checkCards clears the
 * per-check maps and loads options for the configured sectors. If the feature flag allows, it
 * syncs each sector whose options ask for it, reloads the options after any sync attempt, then
 * loads states and joins everything per sector. The loaders and the sync step receive this manager
 * and can reach its maps and fetch methods. createCard and getCardSnapshot only read sectorImages,
 * so they depend on images stored since the latest check began.
 */
package repository

import android.content.Intent
import api.helpers.CardHelper
import app.error.APIException
import app.prefs.FeatureFlags
import app.prefs.Logging
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardCreatedOperation
import ru.cyvezo.transport.api.models.card.CardOptions
import ru.cyvezo.transport.api.models.card.CardState
import ru.cyvezo.transport.api.models.card.CardSyncItem

/**
 * A MIFARE Classic card on the reader: each sector is read with its Key B from the server, and
 * the 48-byte sector image (blocks 0 to 2) is sent to the server for options and state.
 */
class MifareCardManager(
    private val cardHelper: CardHelper,
    private val mifareWorker: MifareWorker,
    private val intent: Intent,
    private val ownerId: Int,
    private val cardUid: ByteArray
) : CardOperationsApi {

    /**
     * Key B per sector number. loadSectorKey adds an entry at most once until checkCards clears
     * the map, and updateMifareCard needs one or fails with -20.
     */
    private val sectorKeys = ConcurrentHashMap<Int, ByteArray>()
    /**
     * No method shown in this class writes it except by clearing it, so entries come in through
     * getSectorImages.
     */
    private val sectorImages = HashMap<Int, ByteArray>()

    fun getOwnerId(): Int = ownerId

    fun getCardUid(): ByteArray = cardUid

    fun getSectorKeys(): MutableMap<Int, ByteArray> = sectorKeys

    fun getSectorImages(): MutableMap<Int, ByteArray> = sectorImages

    fun getMifareWorker(): MifareWorker = mifareWorker

    override suspend fun checkCards(): HashMap<Int, CardCheckResult> = withContext(Dispatchers.IO) {
        // Emptied first so that keys and images from an earlier check cannot be used for this
        // card.
        sectorKeys.clear()
        sectorImages.clear()
        val sectors = FeatureFlags.getCardSectors().map { it.sector }
        var optionsBySector = MifareCardOptionsLoader(sectors, this@MifareCardManager).load()
        val syncOperations = HashMap<Int, Int?>()
        val syncs = HashMap<Int, CardSyncItem>()
        val syncErrors = HashMap<Int, Int?>()
        // Only sectors whose options have sync == 1 get an operation entry, starting at the active
        // operation's id, or 0 when none is active.
        optionsBySector.filter { it.value.sync == 1 }.forEach { (sector, options) ->
            syncOperations[sector] = options.activeOperation?.id ?: 0
            // With sync off such a sector keeps its operation entry but gets no sync item or
            // error.
            if (FeatureFlags.isCardSyncEnabled()) {
                try {
                    val syncItem = UpdateCardContinuation2(this@MifareCardManager, sector).run() as CardSyncItem
                    // -1 replaces the operation id when the sync brought no new image.
                    if (!syncItem.imagePresence) {
                        syncOperations[sector] = -1
                    }
                    syncs[sector] = syncItem
                } catch (e: APIException) {
                    // As for CIPURSE cards, these codes are kept per sector; others end the check
                    when (e.statusCode) {
                        // For example, status 503 on sector 2 is stored as syncErrors[2] = 503 and
                        // the loop moves on, while status 4 stops the whole check.
                        9, 10, 500, 503, 1, 8 -> syncErrors[sector] = e.statusCode
                        else -> throw e
                    }
                }
            }
        }
        // A sync clears the read images, so the sectors and their options are read again
        if (syncs.isNotEmpty() || syncErrors.isNotEmpty()) {
            optionsBySector = MifareCardOptionsLoader(sectors, this@MifareCardManager).load()
        }
        // States decide which sectors appear: a sector with options but no state is left out, and
        // one with a state but no options gets null options.
        val statesBySector = MifareCardStateLoader(this@MifareCardManager).load()
        val result = HashMap<Int, CardCheckResult>()
        for ((sector, state) in statesBySector) {
            result[sector] = CardCheckResult(
                state,
                optionsBySector[sector],
                syncs[sector],
                syncOperations[sector],
                syncErrors[sector]
            )
        }
        if (result.isEmpty()) {
            throw APIException(-21)
        }
        return@withContext result
    }

    override suspend fun createCard(
        id: Int,
        osNumber: Int,
        traffic: Int,
        cardId: Int,
        transport: Int,
        barcode: Int,
        type: String?
    ): CardCreatedOperation = withContext(Dispatchers.IO) {
        // The operation is bought for a sector read in the last check
        val image = sectorImages[id] ?: throw APIException(-1)
        val response = cardHelper.purchaseCardOffline(
            cardUid, image, ownerId, id, osNumber, traffic, cardId, transport, barcode, type
        )
        if (response.status != 0) {
            throw APIException(response.status)
        }
        // A purchase with status 0 but no created operation is still reported as -1.
        return@withContext response.data?.createdOperation ?: throw APIException(-1)
    }

    override suspend fun getCardSnapshot(current: Int): Any? = sectorImages[current]

    /**
     * Fetches the sector's Key B once per check; a sector the server has no key for (status 7)
     * is left without one.
     */
    suspend fun loadSectorKey(ownerId: Int, uid: ByteArray, sector: Int) {
        if (sectorKeys.containsKey(sector)) return
        val response = cardHelper.getCardKeys(ownerId, uid, sector)
        if (response.status != 0 && response.status != 7) {
            throw APIException(response.status)
        }
        // On status 7, or with no key in the data, the sector stays without a key, so a later
        // updateMifareCard for it fails with -20.
        response.data?.cardKey?.key?.let { sectorKeys[sector] = it }
    }

    suspend fun fetchCardOptions(uid: ByteArray, image: ByteArray, ownerId: Int, sector: Int): CardOptions? {
        val response = cardHelper.getCardOptions(uid, image, ownerId, cardSector = sector)
        // Statuses 0 and 7 give options when the body has them. Any other status or missing
        // options gives null instead of throwing, unlike loadSectorKey.
        return when (response.status) {
            // The options keep the sector, owner id, uid and image they were fetched with; the
            // leading 1 is fixed here.
            0, 7 -> response.data?.options?.let { options ->
                CardOptions(
                    1,
                    options.sync,
                    options.activeOperation,
                    options.availableOperations,
                    sector,
                    ownerId,
                    uid,
                    image
                )
            }
            else -> null
        }
    }

    suspend fun fetchCardState(uid: ByteArray, image: ByteArray, ownerId: Int, sector: Int): CardState? {
        val response = cardHelper.getCardStateByKeys(uid, image, ownerId, sector)
        return when (response.status) {
            // Same status rule as fetchCardOptions; only the number and description of the state
            // are kept.
            0, 7 -> response.data?.state?.let { CardState(sector, it.number, it.description) }
            else -> null
        }
    }

    /**
     * Reads the sector, asks the server for its new image and writes it: blocks 1 and 2, and the
     * value block 0 decremented.
     */
    suspend fun updateMifareCard(sector: Int): CardSyncItem {
        // -20, -21 and -22 are not among the codes checkCards keeps per sector, so any of them
        // ends the whole check.
        val key = sectorKeys[sector] ?: throw APIException(-20)
        val image = mifareWorker.readBlock(sector, key) ?: throw APIException(-21)
        val response = cardHelper.syncCard(cardUid, image, ownerId, sector)
        if (response.status != 0 && response.status != 7) {
            throw APIException(response.status)
        }
        // Status 0 or 7 without an update becomes 500, which checkCards does keep as a per-sector
        // error.
        val update = response.data?.update ?: throw APIException(500)
        // An update without an image is returned with the flag false, and nothing is written to
        // the card.
        val newImage = update.image ?: return CardSyncItem(update.type, update.number, update.id, false)
        try {
            // A false from writeSector and any exception thrown while writing both end as -22. The
            // catch also catches the -22 thrown just above, logs it and throws a new -22.
            if (!MifareSectorWriter(sector, image, newImage, key, mifareWorker).writeSector()) {
                throw APIException(-22)
            }
        } catch (e: Exception) {
            Logging.logger.log("Mifare", "Write error ${e.message}", false)
            throw APIException(-22)
        }
        return CardSyncItem(update.type, update.number, update.id, true)
    }
}
