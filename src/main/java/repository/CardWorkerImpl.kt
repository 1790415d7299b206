/*
 * Reads an NFC tag from an intent and returns a Mifare or Cipurse card manager, depending on which
 * card types are enabled. It also fetches card states and options from the server for each sector
 * in parallel, and buys cards. Option lookups and purchases first check ImageCache for a uid
 * stored for the number and region. If a cached operation id exists, the option lookup is answered
 * locally or the purchase is refused. An entry whose id is Int.MIN_VALUE is removed and the server
 * is asked instead. Work runs on Dispatchers.IO, and failures are reported as APIException status
 * codes.
 */
package repository

import android.content.Intent
import android.nfc.Tag
import api.helpers.CardHelper
import app.error.APIException
import app.prefs.FeatureFlags
import app.prefs.Logging
import app.prefs.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.api.models.card.CardActiveOperationItem
import ru.cyvezo.transport.api.models.card.CardCreatedOperation
import ru.cyvezo.transport.api.models.card.CardOptions
import ru.cyvezo.transport.api.models.card.CardState
import ru.cyvezo.transport.cache.ImageCache
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker

class CardWorkerImpl(
    private val cardHelper: CardHelper,
    private val mifareWorker: MifareWorker,
    private val cipurseWorker: CipurseWorker,
    private val virtualCipurseWorker: WorkerMarker,
    private val virtualCipurseCardWorker: VirtualCipurseCardWorker
) : CardRepository {
    /**
     * Mifare is tried first when type 0 is enabled. A Mifare tag that passes the check but has no
     * uid falls through to the Cipurse check when type 1 is enabled. A Cipurse card needs both a
     * uid and an auth block.
     */
    override suspend fun parseCardFromIntent(intent: Intent): CardOperationsApi = withContext(Dispatchers.IO) {
        try {
            Logging.logger.log("Cipurse", "${FeatureFlags.cardTypes.size}", false)
            var nfcTag: Tag? = intent.getParcelableExtra<Tag>("android.nfc.extra.TAG")
            // Without a tag, or with neither type 0 nor type 1 enabled, the code goes straight to
            // the -20 failure.
            if ((FeatureFlags.cardTypes.contains(0) ||
                        FeatureFlags.cardTypes.contains(1)) && nfcTag != null){
                Logging.logger.log("Cipurse", "OK", false)
                if (FeatureFlags.cardTypes.contains(0) && mifareWorker.checkMifare(nfcTag)) {
                    Logging.logger.log("Cipurse", "MIFARE OK" , false)
                    val uid = mifareWorker.getUid()
                    uid?.let {
                        Logging.logger.log("Cipurse", "MIFARE UID OK" , false)
                        return@withContext MifareCardManager(cardHelper, mifareWorker, intent, 0, it)
                    } ?: run { // cipurse check
                        Logging.logger.log("Cipurse", "CHECK CIPURSE" , false)
                    }
                }
                if (FeatureFlags.cardTypes.contains(1)) {
                    if (cipurseWorker.checkCipurseSupport(nfcTag)){
                        Logging.logger.log("Cipurse", "CIPURSE OK" , false)
                        // These -20 throws are caught by the handler below and end as a new -20
                        // from the last line.
                        cipurseWorker.getUid() ?: throw APIException(-20)
                        if (cipurseWorker.getAuthBlock() == null) throw APIException(-20)
                        return@withContext CipurseCardManager(cardHelper, cipurseWorker)
                    }
                }
            }
            throw APIException(-20)
        } catch (e: Exception) {
            Logging.logger.log("Cipurse", "Error ${e.message}", false)
            // Only status -23 leaves with its original exception. Every other failure, including
            // -20 and non-API exceptions, is logged and turned into APIException(-20).
            if (e is APIException && e.statusCode == -23) throw e
        }
        throw APIException(-20)
    }

    /**
     * Sends one request per sector at the same time. A sector counts only if its response has
     * status 0 and a non-null state, and the others are dropped by filterNotNull.
     */
    override suspend fun getCardStates(optionID: String): HashMap<Int, CardState?> = withContext(Dispatchers.IO){
        val sectors = FeatureFlags.getCardSectors().map { it.sector }
        val states = sectors.map {
            async {
                val response = cardHelper.getCardStateByNumber(optionID, it)
                val result = if (response.status == 0 && response.data?.state != null) {
                    CardState(it, response.data!!.state!!.number, response.data!!.state!!.description)
                } else null
                result
            }
        }.awaitAll().filterNotNull()
        val ret = HashMap<Int, CardState?>()
        // Keys the result by sector. findLast keeps the last match if a sector appears more than
        // once in the sector list.
        sectors.forEach { sector ->
            states.findLast { it.sector == sector }?.let {
                ret[sector] = it
            }
        }
        // If no sector gave a state, this throws status 7. For example, sectors [1, 2] that both
        // return status 7 cause APIException(7) instead of an empty map.
        if (ret.isEmpty()) {
            throw APIException(7)
        } else {
            ret
        }
    }

    /**
     * This returns an empty map instead of throwing when no sector yields options. A fetch error
     * other than status 7 aborts the whole call through awaitAll.
     */
    override suspend fun getCardOptions(optionID: String): HashMap<Int, CardOptions?> = withContext(Dispatchers.IO) {
        val sectors = FeatureFlags.getCardSectors().map { it.sector }
        val states = sectors.map {
            async {
                val uid = ImageCache.getUIDfromNumber(SessionStore.region, optionID, it)
                if (uid == null || uid.isEmpty()) {
                    fetchCardOptions(optionID, it)
                } else {
                    val operationId = ImageCache.getOperationID(SessionStore.region, uid, it)
                    // A cached operation for this card is answered without a server request
                    if (operationId > Int.MIN_VALUE) {

                        CardOptions(
                            0, 1,
                            if (operationId >= 0) CardActiveOperationItem(operationId, null) else null,
                            null, it, null, null
                        )
                    } else {
                        // The mapping is removed by number and region alone, not by sector.
                        ImageCache.removeNumberUID(SessionStore.region, optionID)
                        fetchCardOptions(optionID, it)
                    }
                }

            }
        }.awaitAll().filterNotNull()
        val ret = HashMap<Int, CardOptions?>()
        sectors.forEach { sector ->
            states.findLast { it?.sector == sector }?.let {
                ret[sector] = it
            }
        }
        ret
    }

    /**
     * Status 7 is accepted like 0. If that response has no options, the result is null, so the
     * sector is left out of the map.
     */
    private suspend fun fetchCardOptions(optionID: String, sector: Int) : CardOptions? {
        val response = cardHelper.getCardOptionsByNumber(optionID, sector)
        if (response.status != 0 && response.status != 7)
            throw APIException(response.status)
        return if (response.data?.options != null) {
            CardOptions(
                0,
                response.data!!.options!!.sync,
                response.data!!.options!!.activeOperation,
                response.data!!.options!!.availableOperations,
                sector,
                null,
                null
            )
        } else null
    }

    override suspend fun createCard(
        uic: String,
        transportType: Int,
        cardType: Int,
        genderType: Int,
        govRewardType: Int,
        parking: Int,
        parkingTariffId: Int,
        pdfLanguage: String?
    ): CardCreatedOperation =
        withContext(Dispatchers.IO) {
            // Uses the same cache check as getCardOptions. Any cached operation id above
            // Int.MIN_VALUE, negative ones included, blocks the purchase with APIException(1).
            val response = run {
                val uid = ImageCache.getUIDfromNumber(SessionStore.region, uic, transportType)
                if (uid == null || uid.isEmpty()) {
                    cardHelper.purchaseCardById(
                        uic,
                        transportType,
                        cardType,
                        genderType,
                        govRewardType,
                        parking,
                        parkingTariffId,
                        pdfLanguage
                    )
                } else {
                    val operationId = ImageCache.getOperationID(SessionStore.region, uid, transportType)
                    if (operationId > Int.MIN_VALUE) {
                        throw APIException(1)
                    } else {
                        ImageCache.removeNumberUID(SessionStore.region, uic)
                        cardHelper.purchaseCardById(
                            uic,
                            transportType,
                            cardType,
                            genderType,
                            govRewardType,
                            parking,
                            parkingTariffId,
                            pdfLanguage
                        )
                    }
                }
            }
            // On status 0 with missing data, the failure from the !! access is caught and reported
            // as APIException(-1).
            if (response.status == 0) {
                try {
                    response.data!!.createdOperation
                } catch (e: Exception) {
                    throw APIException(-1)
                }
            } else {
                throw APIException(response.status)
            }
        }

    /**
     * Builds a new virtual Cipurse manager on each call from the injected workers, with no NFC tag
     * involved.
     */
    override fun getCardManager(): VirtualCipurseCardManager {
        return VirtualCipurseCardManager(cardHelper, virtualCipurseWorker, virtualCipurseCardWorker)
    }


}
