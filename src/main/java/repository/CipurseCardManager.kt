/*
 * Reads and updates a CIPURSE card through cipurseWorker and a remote service reached via
 * cardHelper, for each sector listed by FeatureFlags. checkCards is the main entry. For each
 * sector it fetches a key using the card UID and loads the options. When the options ask for sync
 * and sync is enabled, it writes the new image the service returns and reloads the options. It
 * then loads card states and merges everything into one CardCheckResult per sector. keysBySector
 * caches fetched keys, and uidsBySector records the key each sector's options were read with;
 * createCard refuses a sector without that entry, so checkCards must run first on the same
 * instance.
 */
package repository

import app.error.APIException
import app.prefs.CryptoUtils2
import app.prefs.FeatureFlags
import app.prefs.HexUtils
import app.prefs.Logging
import api.helpers.CardHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardCreatedOperation
import ru.cyvezo.transport.api.models.card.CardOptions
import ru.cyvezo.transport.api.models.card.CardState
import ru.cyvezo.transport.api.models.card.CardSyncItem
import ru.cyvezo.transport.api.models.card.CardUpdateItem

class CipurseCardManager(
    private val cardHelper: CardHelper,
    internal val cipurseWorker: CipurseWorker
) : CardOperationsApi {
    
    /**
     * Fixed slot passed to every cardHelper call.
     */
    private val slotId = 1
    /**
     * Filled by checkSectorOptions with the key used for that sector's options read, even when the
     * read returns null.
     */
    internal val uidsBySector = HashMap<Int, ByteArray>()
    /**
     * Per-sector cache of keys from fetchCipurseKey, read by loadCardState and checkSectorOptions.
     */
    internal val keysBySector = HashMap<Int, ByteArray>()

    override suspend fun checkCards(): HashMap<Int, CardCheckResult> = withContext(Dispatchers.IO) {
        // Clearing both maps first makes every check fetch fresh keys, and leaves no entry from an
        // earlier run for createCard to pass on.
        keysBySector.clear()
        uidsBySector.clear()
        // Holds the active operation id, 0 when the options have none, or -1 when sync returned no
        // new image.
        val cardUidsBySector = HashMap<Int, Int?>()
        var successfulSyncs = HashMap<Int, CardSyncItem?>()
        var errorsBySector = HashMap<Int, Int?>()
        var optionsBySector = HashMap<Int, CardOptions?>()

        val sectorsToCheck = FeatureFlags.getCardSectors().map { it.sector }

        for (sector in sectorsToCheck) {
            Logging.logger.logQuiet("SECTOR $sector", "START OPTIONS CHECK")
            
            // A null options result skips sync for this sector, but the sector can still get a
            // result if checkCardStates finds a state for it.
            checkSectorOptions(sector)?.also {
                optionsBySector[sector] = it
                if (it.sync == 1) {
                    val operationId = it.activeOperation?.id ?: 0
                    cardUidsBySector[sector] = operationId

                    if (FeatureFlags.isCardSyncEnabled()) {
                        keysBySector.remove(sector)
                        uidsBySector.remove(sector)

                        try {
                            val syncItem = syncCard(sector)
                            if (!syncItem.imagePresence) {
                                cardUidsBySector[sector] = -1
                            }
                            successfulSyncs[sector] = syncItem
                        } catch (e: Exception) {
                            if (e is APIException) {
                                when (e.statusCode) {
                                    // These statuses are stored for the sector and the loop goes
                                    // on; any other status, or any non-API exception, aborts the
                                    // whole check.
                                    9, 10, 500, 503, 1, 8 -> {
                                        errorsBySector[sector] = e.statusCode
                                    }
                                    else -> throw e
                                }
                            } else {
                                throw e
                            }
                        }
                        // Dropping the key, its recorded copy and the old options makes
                        // checkSectorOptions fetch a new key and reread options from the rewritten
                        // card; if that reread returns null, the sector ends with no options.
                        keysBySector.remove(sector)
                        uidsBySector.remove(sector)
                        optionsBySector.remove(sector)
                        
                        checkSectorOptions(sector)?.also { reloadedOptions ->
                            optionsBySector[sector] = reloadedOptions
                        }
                    }
                }
            }
        }

        // checkCardStates stops at the first sector that has a state, so the result holds at most
        // one sector even when several have options.
        val statesBySector = checkCardStates()
        val result = HashMap<Int, CardCheckResult>()
        for ((sector, state) in statesBySector) {
            val checkResult = CardCheckResult(
                state,
                optionsBySector[sector],
                successfulSyncs[sector],
                cardUidsBySector[sector],
                errorsBySector[sector]
            )
            result[sector] = checkResult
        }
        if (result.isEmpty()) {
            // Raised when no sector yields a state, even if options or syncs succeeded.
            throw APIException(-21)
        }
        return@withContext result
    }

    override suspend fun createCard(
        cardSector: Int,
        operationType: Int,
        operationSubtype: Int,
        operationSubtypeData: Int,
        operationData: Int,
        operationData2: Int,
        deferredUuid: String?
    ): CardCreatedOperation = withContext(Dispatchers.IO) {
        // uidsBySector must hold an entry for the sector: the key its options were read with.
        if (uidsBySector[cardSector] == null) {
            Logging.logger.log("CreateOperation", "0", false)
            throw APIException(-1)
        }
        Logging.logger.log("CreateOperation", "1", false)
        
        return@withContext createCardOperation(
            cardSector,
            operationType,
            operationSubtype,
            operationSubtypeData,
            operationData,
            operationData2,
            deferredUuid
        )
    }

    private suspend fun createCardOperation(
        cardSector: Int,
        operationType: Int,
        operationSubtype: Int,
        operationSubtypeData: Int,
        operationData: Int,
        operationData2: Int,
        deferredUuid: String?
    ): CardCreatedOperation {
        // Repeats the guard from createCard so the non-null assertion below cannot fail on a
        // missing entry.
        if (uidsBySector[cardSector] == null) throw APIException(-1)

        // The non-null assertion throws NullPointerException if the worker returns no UID; the
        // same holds for every getUid()!! below.
        val uid = cipurseWorker.getUid()!!
        val key = uidsBySector[cardSector]!!
        val response = cardHelper.purchaseCardOffline(
            uid, key, slotId, cardSector,
            operationType, operationSubtype, operationSubtypeData, operationData, operationData2, deferredUuid
        )
        if (response.status != 0) {
            throw APIException(response.status)
        }
        // A zero status whose body has no created operation is reported as -1.
        return response.data?.createdOperation ?: throw APIException(-1)
    }

    private suspend fun getCardUpdate(oldCardImage: ByteArray, cardUid: Int?): CardUpdateItem? {
        val uid = cipurseWorker.getUid()!!
        val response = cardHelper.syncCard(uid, oldCardImage, slotId, cardUid)
        // Status 7 counts as success here; a null update then becomes status 500 in syncCard.
        if (response.status != 0 && response.status != 7) {
            throw APIException(response.status)
        }
        return response.data?.update
    }

    internal suspend fun syncCard(sector: Int): CardSyncItem {
        var block: ByteArray? = null
        // Read every slot bound to this sector; keep the last one whose key areas are not all zero
        FeatureFlags.getCardSectors().map { it.sector }.forEachIndexed { sectorIndex, id ->
            if (id == sector) {
                // readBlock takes the position in the configured list, not the sector id: with
                // sectors [1, 3, 1] and sector 1, positions 0 and 2 are read.
                val blocks = cipurseWorker.readBlock(sectorIndex)!!
                // The three 16-byte ranges give 48 bytes, 96 hex characters; the block must hold
                // at least 68 bytes or sliceArray throws.
                val section1 = HexUtils.toHex(blocks.sliceArray(0..15))
                val section2 = HexUtils.toHex(blocks.sliceArray(26..41))
                val section3 = HexUtils.toHex(blocks.sliceArray(52..67))
                val hex = section1 + section2 + section3
                if (CryptoUtils2.toBytes(hex).contentEquals(CryptoUtils2.toBytes("000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000")).not()) {
                    block = blocks
                }
            }
        }
        // Raised when no position matched the sector or every matching block failed the check.
        val cardImage = block ?: throw APIException(-21)

        val response = getCardUpdate(cardImage, sector) ?: throw APIException(500)
        // With no new image the card is left untouched and imagePresence is false, which
        // checkCards turns into an operation id of -1.
        if (response.image == null) {
            return CardSyncItem(
                response.type, response.number, 
                response.id, false
            )
        }
        try {
            Logging.logger.log("Sync", "OLD IMAGE: ${HexUtils.toHex(cardImage)}", false)
            Logging.logger.log("Sync", "NEW IMAGE: ${HexUtils.toHex(response.image!!)}", false)
            val writeResult = cipurseWorker.writeBlocks(response.image)
            if (!writeResult) {
                throw APIException(-22)
            }
            return CardSyncItem(
                response.type, response.number, 
                response.id, true
            )
        } catch (e: Exception) {
            throw APIException(-22)
        }
    }

    /**
     * The loop ends once one state is stored; sectors after it are never queried.
     */
    private suspend fun checkCardStates(): HashMap<Int, CardState> = coroutineScope {
        val result = HashMap<Int, CardState>()
        for (sector in FeatureFlags.getCardSectors().map { it.sector }) {
            val state = loadCardState(sector)
            if (state != null) {
                result[sector] = state
            }
            if (result.isNotEmpty()) break
        }
        result
    }

    private suspend fun loadCardState(sector: Int): CardState? {
        // Same cache-or-fetch step as checkSectorOptions; after a sync both keys are cleared, so a
        // new key is fetched here.
        val key = keysBySector[sector] ?: fetchCipurseKey(cipurseWorker.getUid()!!).also { 
            keysBySector[sector] = it 
        }
        return loadCardStateInternal(key, sector)
    }

    internal suspend fun loadCardStateInternal(key: ByteArray, sector: Int): CardState? {
        val uid = cipurseWorker.getUid()!!
        val response = cardHelper.getCardStateByKeys(uid, key, slotId, sector)
        return when (response.status) {
            // Statuses 0 and 7 are success; any other status yields null instead of an exception,
            // so that sector is left out of the states.
            0, 7 -> {
                val state = response.data?.state
                if (state != null) CardState(sector, state.number, state.description) else null
            }
            else -> null
        }
    }

    private suspend fun checkSectorOptions(sector: Int): CardOptions? = coroutineScope {
        val key = keysBySector[sector] ?: fetchCipurseKey(cipurseWorker.getUid()!!).also { 
            keysBySector[sector] = it 
        }
        // Stored before the options call, so createCard's guard passes for any sector whose key
        // fetch succeeded, whatever the options result.
        uidsBySector[sector] = key
        loadCardOptions(key, sector)
    }

    /**
     * In every shown call cardData is the card UID.
     */
    internal suspend fun fetchCipurseKey(cardData: ByteArray): ByteArray {
        val response = cardHelper.getCardKeys(slotId, cardData, null)
        Logging.logger.log("Cipurse", "getCipurseAuthentication ok", false)
        if (response.status != 0) {
            throw APIException(response.status)
        }
        // A successful status with no key becomes status 1. Because checkSectorOptions runs
        // outside the try in checkCards, any exception from here aborts the whole check.
        return response.data?.cardKey?.key ?: throw APIException(1)
    }

    internal suspend fun loadCardOptions(key: ByteArray, sector: Int): CardOptions? {
        val uid = cipurseWorker.getUid()!!
        val response = cardHelper.getCardOptions(uid, key, slotId, cardSector = sector)
        return when (response.status) {
            // The built options carry the sector, slot, UID and key, so later calls can use the
            // same data the options were read with.
            0, 7 -> response.data?.options?.let { options ->
                CardOptions(
                    1,
                    options.sync,
                    options.activeOperation,
                    options.availableOperations,
                    sector,
                    slotId,
                    cipurseWorker.getUid(),
                    key
                )
            }
            else -> null
        }
    }

    override suspend fun getCardSnapshot(sector: Int): Any? = withContext(Dispatchers.IO) {
        loadCardSnapshot(sector)
    }

    private suspend fun loadCardSnapshot(sector: Int): Any? {
        val sectorString = sector.toString()
        // The sector reaches the worker as a decimal string, e.g. 2 becomes "2".
        val imageResult = cipurseWorker.dumpTag(sectorString)
        val blocksResult = cipurseWorker.getBlocks(sectorString, imageResult)
        val size = blocksResult.size
        Logging.logger.logQuiet("CIPURSE", "LOAD SNAPSHOT: BLOCKS COUNT=$size, FOR SECTOR=$sectorString")
        // An empty block list gives null; otherwise the blocks are encoded as JSON and paired with
        // the UID in hex.
        return if (blocksResult.isEmpty()) null else {
            val json = Json.encodeToString(blocksResult)
            CliCipurseDump(
                sectorString,
                HexUtils.toHex(cipurseWorker.getUid()!!),
                json
            )
        }
    }
}
