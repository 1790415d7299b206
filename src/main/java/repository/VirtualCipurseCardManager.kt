/*
 * Keeps a user's virtual transport cards in step with the server, using values held in the card's
 * files. It covers status checks, issuing and restoring cards, purchases, balance checks and
 * writing new card images. Each exchange builds the card's uid from file 3F00, reads its profile
 * bytes from file 5F01, and gets a per-card AES key from the server that is unwrapped with a key
 * in the Android keystore. The payload is then encrypted with that key. Pending images go to
 * ImageCache before they are written, so a later status check can apply any that weren't written.
 */
package repository

import java.security.KeyStore
import java.security.MessageDigest
import java.util.LinkedList

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import api.helpers.CardHelper
import app.error.APIException
import app.prefs.CryptoUtils2
import app.prefs.FeatureFlags
import app.prefs.HexUtils
import app.prefs.Logging as Logger
import app.prefs.SessionStore

import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.card.CardActiveOperationItem
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardCreatedOperation
import ru.cyvezo.transport.api.models.card.CardIssueOperation
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.api.models.card.CardOptions
import ru.cyvezo.transport.api.models.card.CardState
import ru.cyvezo.transport.api.models.card.CardSyncItem
import ru.cyvezo.transport.api.models.card.CardUpdateItem
import ru.cyvezo.transport.cache.ImageCache
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.VirtualCard
import ru.cyvezo.transport.virtualcard.VirtualCardShortcutHelper
import ru.cyvezo.transport.virtualcard.VirtualCardShortcutInfo
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker

/**
 * Implements CardWorker. Every server request goes through cardHelper, and stored card data is
 * read and changed through cardWorker. Shared settings are read from the regional preferences
 * group chosen by SessionStore's region group and region.
 */
class VirtualCipurseCardManager(
    val cardHelper: CardHelper,
    val cipurseWorker: WorkerMarker,
    val cardWorker: VirtualCipurseCardWorker
) : CardWorker {

    /**
     * Application id sent with key, sync and options requests; it is also stored in each
     * CardOptions built here.
     */
    private val appId = 2

    /**
     * Sorts every locally known card by its server status, on the IO dispatcher. Card-level
     * failures are swallowed, so one card that fails doesn't stop the others, and a failing card
     * stays where it was.
     */
    override suspend fun checkLocalUserCards() {
        withContext(Dispatchers.IO) {
            try {
                if (SessionStore.hasUserId()) {
                    Logger.log("checkLocalUserCards", "now", false)
                    val localCards = cardWorker.getGlobalCardsList()
                    Logger.log("checkLocalUserCards", localCards.toString(), false)
                    var cardSelected = false
                    var selectedCard = ""
                    for (card in localCards) {
                        try {
                            val status = checkCardStatus(card)
                            Logger.log("checkLocalUserCards", "$card | status = $status", false)
                            when (status) {
                                // Statuses 0, 1, 2, 3 and 200 move the card into the user set. Any
                                // status not listed in either branch leaves the card untouched.
                                0, 1, 2, 3, 200 -> {
                                    cardWorker.moveCardToUserSet(card)
                                    // The first active card becomes the selected one
                                    if (status == 200 && !cardSelected) {
                                        selectedCard = card
                                        cardSelected = true
                                    }
                                }

                                // Statuses 100, 101 and 102 delete the card locally.
                                100, 101, 102 -> cardWorker.removeCard(card)
                            }
                        } catch (e: Exception) {
                        }
                    }
                    // Only written when some card returned 200. For example, cards A (status 1), B
                    // (200) and C (200) select B.
                    if (cardSelected) {
                        Logger.log("VCARD_SELECT", "1", false)
                        val groupName = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
                        val editor = App.getContext().getSharedPreferences(groupName, 0).edit()
                        editor.putString("virtual-card-selected", selectedCard)
                        editor.commit()
                    }
                }
            } catch (e: Exception) {
            }
            // Runs outside the try, so the check is marked as done even when listing or checking
            // the cards threw, as long as a user id is present.
            if (SessionStore.hasUserId()) {
                val groupName = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
                val editor = App.getContext().getSharedPreferences(groupName, 0).edit()
                editor.putBoolean("virtual-card-user-local-check", true)
                editor.commit()
            }
        }
    }

    /**
     * Lighter variant: it needs the second NFC mode flag, checks only cards not yet in the user
     * set, and never selects a card or sets the check flag.
     */
    override suspend fun checkLocalUserCardsLight() {
        try {
            if (!SessionStore.hasUserId()) return
            if (!FeatureFlags.hasNfcMode2()) return
            val globalCardsList = cardWorker.getGlobalCardsList()
            val userCardsList = cardWorker.getUserCardsList()
            // With global [A, B, C] and user [B], only A and C are checked again.
            val notUserCards = globalCardsList.filter { !userCardsList.contains(it) }
            for (card in notUserCards) {
                try {
                    when (checkCardStatus(card)) {
                        0, 1, 2, 3, 200 -> cardWorker.moveCardToUserSet(card)
                        100, 101, 102 -> cardWorker.removeCard(card)
                    }
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Asks the server for a card's status and stores it. On status 200 it loads or refreshes the
     * card data, then fills in the card number, profile, UI and shortcut where they are missing.
     * Returns the server's card status. A non-zero response status, or any failure in the main
     * path, ends with an exception. Before that, a card stored as 200 without full data is marked
     * -4.
     */
    @Throws(APIException::class)
    override suspend fun checkCardStatus(cardId: String): Int {
        // Write images that were already received for this card but are not yet applied
        try {
            // First step: apply any image that was cached for this card but not yet written,
            // checking each configured sector.
            if (cardWorker.cardFullDataPresent(cardId)) {
                val card = cardWorker.getCard(cardId)!!
                val file0x3F00 = buildFile3F00Data(card)
                val profileData = getFile5F01Bytes(card)
                for (item in FeatureFlags.getCardSectors()) {
                    val cachedId = ImageCache.getOperationID(SessionStore.region, file0x3F00, item.sector)
                    // ImageCache ids are compared against Int.MIN_VALUE, and any larger id counts
                    // as a hit.
                    if (cachedId > Int.MIN_VALUE) {
                        if (ImageCache.getOImage(cachedId).contentEquals(profileData)) {
                            // The cache entry is removed only after a successful write. A failed
                            // write keeps it for the next check.
                            if (cardWorker.updateCardImage(cardId, ImageCache.getNImage(cachedId))) {
                                ImageCache.remove(cachedId, SessionStore.region, file0x3F00, ImageCache.getCardNumber(cachedId))
                            }
                            continue
                        }
                        // The cached image was built for different card data, so the entry is
                        // dropped.
                        ImageCache.remove(cachedId, SessionStore.region, file0x3F00, ImageCache.getCardNumber(cachedId))
                    }
                }
            }
        } catch (e: Exception) {
        }

        try {
            Logger.log("HCE_CARD_WORKER", "CHECK CARD STATUS", false)
            var dataForStatus: String? = null
            // A read failure is treated like missing data, leaving dataForStatus null.
            try {
                dataForStatus = cardWorker.getDataForStatus(cardId)
            } catch (e: Exception) {
            }
            Logger.log("HCE_CARD_WORKER", "DATA FOR STATUS: $dataForStatus", false)

            // Applies only when stored card data exists but yields nothing to send. A card with no
            // data at all goes straight to the server request.
            if (dataForStatus == null && cardWorker.cardDataPresent(cardId)) {
                // Card data can't be read: try to restore the card
                try {
                    // A successful restore gets a new issue nonce, so the whole check runs again
                    // from the start.
                    if (autoRestoreCard(cardId)) return checkCardStatus(cardId)
                    // While the app is visible, each failed read adds to the card's error count.
                    // Once the count returned exceeds 8, for example 9, the card is deleted. Every
                    // path out of this block throws, which the outer catch handles.
                    if (App.isAppVisible() && cardWorker.incrementDecError(cardId) > 8) {
                        cardWorker.removeCard(cardId)
                    }
                    throw Exception()
                } catch (e: Exception) {
                    throw Exception()
                }
            }

            val response = cardHelper.getCardStatus(cardId, dataForStatus ?: "")
            if (response.status != 0) {
                // Response status 7 deletes the card before the status is raised as an
                // APIException.
                if (response.status == 7) cardWorker.removeCard(cardId)
                if (cardWorker.getCardLastStatus(cardId) == 200 && !cardWorker.cardFullDataPresent(cardId)) {
                    cardWorker.updateCardLastStatus(cardId, -4)
                }
                throw APIException(response.status)
            }
            // The time and status are saved before they are examined, so statuses 100–102 are
            // stored just before the card is removed.
            cardWorker.updateCardLastStatusTime(cardId)
            cardWorker.updateCardLastStatus(cardId, response.data!!.status)
            if (response.data!!.status != 200) {
                when (response.data!!.status) {
                    100, 102, 101 -> cardWorker.removeCard(cardId)
                }
            } else {
                // Status 200 must come with card data, otherwise -1 is raised.
                if (response.data!!.data.isNullOrEmpty()) throw APIException(-1)
                if (cardWorker.cardDataPresent(cardId)) {
                    Logger.log("HCE_CARD_WORKER", "CARD UPDATE", false)
                    // Up to six calls with five one-second pauses: each failed call uses one of
                    // the 5 retries, and a failure with 0 left exits the loop. A final failure is
                    // not reported.
                    var attempts = 5
                    while (!cardWorker.updateCardData(cardId, response.data!!.data!!) && attempts > 0) {
                        attempts--
                        delay(1000L)
                    }
                } else {
                    Logger.log("HCE_CARD_WORKER", "CARD INIT", false)
                    var attempts = 5
                    // A card with no data yet is initialised from the response and then checked
                    // again, so the recursive call takes the update path and the later steps.
                    while (!cardWorker.initCard(cardId, response.data!!.data!!) && attempts > 0) {
                        attempts--
                        delay(1000L)
                    }
                    return checkCardStatus(cardId)
                }
            }

            // Request the card number from the server if it is still unknown
            if (cardWorker.cardFullDataPresent(cardId) && cardWorker.getCardNumber(cardId).isNullOrEmpty()) {
                // The number comes from the first configured sector's state. Any failure leaves it
                // empty, and the next check tries again.
                try {
                    val card = cardWorker.getCard(cardId)!!
                    val file0x3F00 = buildFile3F00Data(card)
                    val profileData = getFile5F01Bytes(card)
                    val key = getCardKeysFromKeystore(cardId, file0x3F00)!!
                    val sector = FeatureFlags.getCardSectors().first().sector
                    val state = loadCardState(sector, key, file0x3F00, profileData)
                    cardWorker.updateCardNumber(cardId, state!!.number)
                } catch (e: Exception) {
                }
            }

            // -4 marks an active card whose data is incomplete
            if (cardWorker.getCardLastStatus(cardId) == 200 && !cardWorker.cardFullDataPresent(cardId)) {
                cardWorker.updateCardLastStatus(cardId, -4)
            }
            FeatureFlags.hasNfcMode2()

            // Fetches the card's profile when it isn't stored, then refreshes the visible screen's
            // card list. The current activity is cast according to App.isFastPay, and a failed
            // cast is swallowed.
            try {
                val profileId = cardWorker.getCardProfileId(cardId)
                if (profileId != null && cardWorker.getCardProfile(profileId) == null) {
                    updateCardProfilesInfo(listOf(profileId))
                }
                if (App.isAppVisible()) {
                    if (App.isFastPay) {
                        (App.currentActivity as FastPayActivity).virtualCardViewModel.updateCardsInfo(false)
                    } else {
                        (App.currentActivity as NewMainActivity).virtualCardViewModel.updateCardsInfo(false)
                    }
                }
            } catch (e: Exception) {
            }

            // Adds a launcher shortcut for an active, complete, numbered card that has none. All
            // shortcuts are rebuilt from the user set first, and then this card's entry is added
            // or replaced.
            try {
                if (cardWorker.getCardLastStatus(cardId) == 200) {
                    val helper = VirtualCardShortcutHelper
                    if (helper.cardNotPresent(cardId) && cardWorker.cardFullDataPresent(cardId)
                        && !cardWorker.getCardNumber(cardId).isNullOrEmpty()
                    ) {
                        updateShortcuts()
                        val visualInfo = cardWorker.getCardVisualInfo(cardId)
                        val number = cardWorker.getCardNumber(cardId)!!
                        helper.addWithReplaceToShortcuts(
                            VirtualCardShortcutInfo(
                                cardId,
                                number,
                                visualInfo.color,
                                visualInfo.name,
                                cardWorker.getCardColor(cardId)?.default
                            )
                        )
                    }
                }
            } catch (e: Exception) {
            }

            return response.data!!.status
        } catch (e: Exception) {
            // Applies the same -4 marking as the success path before rethrowing, so the stored
            // status never shows 200 for a card without full data.
            if (cardWorker.getCardLastStatus(cardId) == 200 && !cardWorker.cardFullDataPresent(cardId)) {
                cardWorker.updateCardLastStatus(cardId, -4)
            }
            throw e
        }
    }

    override suspend fun checkCardState(number: String) = withContext(Dispatchers.IO) {
        if (!SessionStore.hasUserId()) return@withContext

        val profileId = cardWorker.getCardProfileId(number)
        if (profileId != null) {
            cardWorker.getCardProfile(profileId)
        }
    }

    /**
     * Balance check of a virtual card, as CipurseCardManager.checkCards is for a physical one: the
     * options of each configured sector; a sector asking for sync is synced (when syncing is on),
     * keeping sync errors 9, 10, 500, 503, 1 and 8 per sector, and its options are read again; then
     * the sector states. Only sectors with a state get a result; none at all is reported as -21.
     */
    suspend fun checkCards(vid: String): HashMap<Int, CardCheckResult> = withContext(Dispatchers.IO) {
        val card = cardWorker.getCard(vid) ?: throw APIException(-21)
        val file0x3F00 = buildFile3F00Data(card)
        var data = getFile5F01Bytes(card)
        val key = getCardKeysFromKeystore(vid, file0x3F00) ?: throw APIException(-21)
        // Copied into a mutable map, because sectors that get synced have their options replaced
        // below.
        val optionsBySector = HashMap<Int, CardOptions?>(VirtualCardOptionsLoader(this@VirtualCipurseCardManager, key, file0x3F00, data).load())
        val syncs = HashMap<Int, CardSyncItem>()
        val operationIds = HashMap<Int, Int?>()
        val errors = HashMap<Int, Int?>()
        // Iterates over a snapshot, so the assignments to optionsBySector inside the loop don't
        // touch the map being walked.
        for ((sector, options) in optionsBySector.toMap()) {
            if (options == null || options.sync != 1) continue
            // 0 records a sector that asks for sync but has no active operation.
            operationIds[sector] = options.activeOperation?.id ?: 0
            if (!FeatureFlags.isCardSyncEnabled()) continue
            try {
                val syncItem = syncCardImage(vid, sector, key, file0x3F00, data)
                // -1 records that the server returned no image for this sector.
                if (!syncItem.imagePresence) operationIds[sector] = -1
                // A written image changes the card's data, so it is read again.
                else data = getFile5F01Bytes(cardWorker.getCard(vid) ?: card)
                syncs[sector] = syncItem
            } catch (e: APIException) {
                if (e.statusCode !in listOf(9, 10, 500, 503, 1, 8)) throw e
                errors[sector] = e.statusCode
            }
            // Options are fetched again after each sync attempt, including one that failed with a
            // tolerated error, so the result shows the sector's state after the sync.
            optionsBySector[sector] = fetchCardState(sector, key, file0x3F00, data)
        }
        val result = HashMap<Int, CardCheckResult>()
        // Sectors come from getCardState alone. A sector with options but no state is left out,
        // and a synced sector missing from it loses its sync item.
        for ((sector, state) in getCardState(key, file0x3F00, data)) {
            result[sector] = CardCheckResult(state, optionsBySector[sector], syncs[sector], operationIds[sector], errors[sector])
        }
        if (result.isEmpty()) throw APIException(-21)
        result
    }

    /**
     * Issues a card again from its number. The server's operation id becomes the local card id,
     * the issue nonce and profileId are stored with it, and the number is kept as restore info. A
     * non-zero response status becomes an APIException.
     */
    @Throws(APIException::class)
    override suspend fun restoreCard(number: String, profileId: Int?): CardIssueOperation {
        val response = cardHelper.issueCard(number = number)
        if (response.status != 0) throw APIException(response.status)
        val issueData = response.data!!
        cardWorker.issueCard(issueData.id!!, issueData.nonce, profileId)
        cardWorker.saveRestoreCardInfo(issueData.id!!, number)
        return CardIssueOperation(issueData.id!!, issueData.url)
    }

    /**
     * Issues a new card and stores the nonce under the returned operation id. The color id is the
     * third value passed to cardWorker.issueCard here.
     */
    @Throws(APIException::class)
    override suspend fun issueCard(cardId: Int, profileId: Int, colorId: Int): CardIssueOperation {
        val response = cardHelper.issueCard(cardId = cardId, profileId = profileId, colorId = colorId)
        if (response.status != 0) throw APIException(response.status)
        val issueData = response.data!!
        cardWorker.issueCard(issueData.id!!, issueData.nonce, colorId)
        return CardIssueOperation(issueData.id!!, issueData.url)
    }

    /**
     * Only fetches the issue URL; nothing is stored locally, and a response without data gives
     * null.
     */
    @Throws(APIException::class)
    override suspend fun getCardIssueUrl(cardId: Int, profileId: Int, number: String): String? {
        val response = cardHelper.issueCard(number = number, cardId = cardId, profileId = profileId)
        if (response.status != 0) throw APIException(response.status)
        return response.data?.url
    }

    /**
     * Tries a silent re-issue using the stored number and fingerprint. Returns false when either
     * is missing or the server's status is non-zero. Exceptions from the request itself propagate.
     */
    suspend fun autoRestoreCard(number: String): Boolean {
        val id = cardWorker.getCardNumber(number)
        val fingerprint = cardWorker.getCardFingerprint(number)

        if (id.isNullOrEmpty() || fingerprint.isNullOrEmpty()) return false

        val response = cardHelper.issueCard(number = id, fingerprint = fingerprint)
        if (response.status == 0) {
            cardWorker.issueCard(number, response.data!!.nonce)
            return true
        }
        return false
    }

    /**
     * Status 0 stores and returns the profiles, 7 gives an empty list, and any other status raises
     * an APIException.
     */
    @Throws(APIException::class)
    override suspend fun getAvailableCardProfiles(): List<CardProfile> {
        try {
            val colors = cardHelper.getCardProfiles()
            if (colors.status == 0) {
                val data = colors.data!!
                cardWorker.updateCardProfilesInfo(data)
                return data
            }
            if (colors.status != 7) throw APIException(colors.status)
            return emptyList()
        } catch (e: Exception) {
            if (e is APIException) throw e
            return emptyList()
        }
    }

    /**
     * Delegates straight to createVirtualCardOperation with the same arguments.
     */
    override suspend fun createCard(
        cardId: String,
        profileId: Int,
        colorId: Int,
        publicKey1Id: Int,
        publicKey2Id: Int,
        purchaseType: Int,
        cardOwnerId: Int,
        presentId: String?
    ): CardCreatedOperation = createVirtualCardOperation(
        cardId,
        profileId,
        colorId,
        publicKey1Id,
        publicKey2Id,
        purchaseType,
        cardOwnerId,
        presentId
    )

    /**
     * Sends an already encrypted purchase request. A non-zero status is raised as is, and a reply
     * with no created operation raises -1.
     */
    @Throws(APIException::class)
    suspend fun createCardOperation(
        file0x3F00: ByteArray,
        data: ByteArray,
        profileId: Int,
        colorId: Int,
        publicKey1Id: Int,
        publicKey2Id: Int,
        purchaseType: Int,
        cardOwnerId: Int,
        presentId: String?
    ): CardCreatedOperation {
        val response = cardHelper.purchaseCard(
            file0x3F00,
            data,
            profileId,
            colorId,
            publicKey1Id,
            publicKey2Id,
            purchaseType,
            cardOwnerId,
            presentId
        )
        if (response.status != 0) throw APIException(response.status)
        return response.data?.createdOperation ?: throw APIException(-1)
    }

    @Throws(APIException::class)
    suspend fun createVirtualCardOperation(
        cardId: String,
        profileId: Int,
        colorId: Int,
        publicKey1Id: Int,
        publicKey2Id: Int,
        purchaseType: Int,
        cardOwnerId: Int,
        presentId: String?
    ): CardCreatedOperation {
        Logger.log("VID", cardId, false)
        val card = cardWorker.getCard(cardId)!!

        val profileData = getFile5F01Bytes(card)
        val file0x3F00 = buildFile3F00Data(card)

        // Check if we make eq profile purchase -> can't purchase one profile twice
        val imageCache = ImageCache
        val cachedId = imageCache.getOperationID(SessionStore.region, file0x3F00, profileId)

        // A cached image for this uid and profile built from the same card data means a purchase
        // for it is still pending, so status 1 is raised. A cached image built from other data is
        // stale and removed.
        if (cachedId > Int.MIN_VALUE) {
            if (imageCache.getOImage(cachedId).contentEquals(profileData)) throw APIException(1)
            else imageCache.remove(cachedId, SessionStore.region, file0x3F00, imageCache.getCardNumber(cachedId))
        }

        val file0x3F00_ = buildFile3F00Data(card)

        val secureData = getCardKeysFromKeystore(cardId, file0x3F00_)!!
        // The profile bytes go to the server encrypted with the card key, using aesCrypt's
        // key-derived IV.
        val data = aesCrypt(Cipher.ENCRYPT_MODE, secureData, profileData)

        return createCardOperation(
            buildFile3F00Data(card),
            data,
            profileId,
            colorId,
            publicKey1Id,
            publicKey2Id,
            purchaseType,
            cardOwnerId,
            presentId
        )
    }

    /**
     * Requests the card key from the server and decrypts it with the communicate key
     * stored in the Android keystore. Returns the SHA-256 of the decrypted key.
     */
    @Throws(APIException::class)
    suspend fun getCardKeysFromKeystore(number: String, file0x3F00: ByteArray): ByteArray? {
        // Status 7 is accepted like 0; it then usually leaves no key, and the method returns null.
        val cardKeysResponse = cardHelper.getCardKeys(appId, file0x3F00, null)
        if (cardKeysResponse.status != 0 && cardKeysResponse.status != 7) {
            throw APIException(cardKeysResponse.status)
        }

        val s = cardKeysResponse.data?.cardKey?.key ?: return null

        // The keystore alias and the preference holding the IV both use the SHA-256 hex of the
        // card id, never the raw id. If no key is stored under that alias, the cast below throws.
        val id = hashCardId(number)
        val keyStoreRoot = KeyStore.getInstance("AndroidKeyStore")
        keyStoreRoot.load(null)
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        val groupName = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
        val iv = App.getContext().getSharedPreferences(groupName, 0)
            .getString("virtual-card-communicate-iv-$id", "")
        val ivBytes = CryptoUtils2.decodeBase64(iv ?: "")
        val communicateKey = keyStoreRoot.getKey("$id-COMMUNICATE", null) as SecretKey
        cipher.init(Cipher.DECRYPT_MODE, communicateKey, IvParameterSpec(ivBytes))
        val commKey = cipher.doFinal(s)

        // Hashing the unwrapped key always yields 32 bytes, so the result works directly as an
        // AES-256 key in aesCrypt.
        val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
        messageDigest.update(commKey)
        return messageDigest.digest()
    }

    /**
     * Fetches only the profiles not stored yet.
     */
    override suspend fun updateAllCardProfiles() {
        updateProfilesInfo(false, null)
    }

    /**
     * Fetches every profile again, even those already stored.
     */
    override suspend fun reloadAllCardProfiles() {
        updateProfilesInfo(true, null)
    }

    override suspend fun updateCardProfilesInfo(colors: List<Int>) {
        withContext(Dispatchers.IO) { updateCardProfilesAndColorsInfo(this, false, colors) }
    }

    /**
     * When profileIds is null, the ids are the distinct profile ids of all locally known cards.
     * Profiles that fail to download are dropped, and nothing is saved when none arrive.
     */
    private suspend fun updateProfilesInfo(force: Boolean, profileIds: List<Int>?) {
        withContext(Dispatchers.IO) {
            if (!SessionStore.hasUserId()) return@withContext
            val ids = profileIds
                ?: cardWorker.getGlobalCardsList().mapNotNull { cardWorker.getCardProfileId(it) }.distinct()
            val profiles = ids.mapNotNull { id ->
                if (force || cardWorker.getCardProfile(id) == null) fetchCardProfile(id) else null
            }
            if (profiles.isNotEmpty()) cardWorker.updateCardProfilesInfo(profiles)
        }
    }

    /**
     * Syncs every sector that asks for it, for each given card, once the statuses have been
     * refreshed. Failures per card and per sector are swallowed, so the other cards and sectors
     * still run.
     */
    override suspend fun syncCards(cardIds: List<String>) {
        withContext(Dispatchers.IO) {
            CheckUserCardsTask(this, cardIds, false, false, this@VirtualCipurseCardManager)() // statuses first: a paid card gets its keys and data
            for (cardId in cardIds) {
                try {
                    // Uses the status kept in preferences; a card without one reads as -1 and is
                    // skipped.
                    if (getStoredCardStatus(cardId) != 200) continue
                    val card = cardWorker.getCard(cardId) ?: continue
                    val file0x3F00 = buildFile3F00Data(card)
                    var profileData = getFile5F01Bytes(card)
                    val key = getCardKeysFromKeystore(cardId, file0x3F00) ?: continue
                    for (item in FeatureFlags.getCardSectors()) {
                        // Options are fetched separately for each sector with the current
                        // profileData, so a later sector sees the data written for an earlier one.
                        if (fetchCardState(item.sector, key, file0x3F00, profileData)?.sync == 1) {
                            try {
                                if (syncCardImage(cardId, item.sector, key, file0x3F00, profileData).imagePresence) {
                                    // A written image changes the card's data, so it is read again.
                                    profileData = getFile5F01Bytes(cardWorker.getCard(cardId) ?: card)
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Status 7 is treated as an empty list; any other non-zero status becomes an APIException.
     */
    @Throws(APIException::class)
    override suspend fun getCardList(): List<CardListItem> {
        val response = cardHelper.getCardList()
        return if (response.status == 0 || response.status == 7) {
            response.data?.cards ?: emptyList()
        } else throw APIException(response.status)
    }

    /**
     * Asks the server for a pending update for one sector. imgData is the AES key: it encrypts the
     * outgoing data and decrypts the returned image. Returns null when the reply holds no update.
     */
    @Throws(APIException::class)
    suspend fun fetchCardUpdate(
        imgId: Int,
        imgData: ByteArray,
        file0x3F00: ByteArray,
        data: ByteArray
    ): CardUpdateItem? {
        val cipherData = aesCrypt(Cipher.ENCRYPT_MODE, imgData, data)
        val result = cardHelper.syncCard(file0x3F00, cipherData, appId, imgId)
        if (result.status != 0 && result.status != 7) throw APIException(result.status)

        val update = result.data?.update
        var updateItem: CardUpdateItem? = null
        if (update != null) {
            var image: ByteArray? = null
            val encryptedImage = update.image
            if (encryptedImage != null) {
                // An update may come without an image; the item then keeps a null image, which
                // syncCardImage reports as absent.
                image = aesCrypt(Cipher.DECRYPT_MODE, imgData, encryptedImage)
            }
            updateItem = CardUpdateItem(update.type, update.number, update.id, image)
        }
        return updateItem
    }

    /**
     * The key must not be null. A status other than 0 or 7, or a reply without a state, returns
     * null. A state that is found also has its description saved under its number and sector.
     */
    suspend fun loadCardState(sector: Int, key: ByteArray?, file0x3F00: ByteArray, data: ByteArray): CardState? {
        val cipherData = aesCrypt(Cipher.ENCRYPT_MODE, key!!, data)
        val response = cardHelper.getCardState(file0x3F00, cipherData, sector)
        var state: CardState? = null
        if (response.status == 0 || response.status == 7) {
            val responseState = response.data?.state
            if (responseState != null) {
                cardWorker.saveCardStateDescription(responseState.number, sector, responseState.description)
                state = CardState(sector, responseState.number, responseState.description)
            }
        }
        return state
    }

    /**
     * Writes a new card image for the given sector. A cached image is used when it was
     * received for the same card data, otherwise the update is requested from the server.
     */
    @Throws(APIException::class)
    suspend fun syncCardImage(
        number: String,
        profileId: Int,
        profileData: ByteArray,
        file0x3F00: ByteArray,
        data: ByteArray
    ): CardSyncItem {
        // syncCardImage: the second argument picks the cache entry and is sent as the image id.
        // The third argument is the AES key passed on to fetchCardUpdate.
        val imageCache = ImageCache
        val cachedId = imageCache.getOperationID(SessionStore.region, file0x3F00, profileId)

        var updateRequest: CardUpdateItem? = null

        if (cachedId > Int.MIN_VALUE) {
            if (imageCache.getOImage(cachedId).contentEquals(data)) {
                // Hash-derived cache ids are negative, so for them the update is rebuilt with no
                // id.
                updateRequest = CardUpdateItem(
                    imageCache.getOperationType(cachedId),
                    imageCache.getCardNumber(cachedId),
                    if (cachedId >= 0) cachedId else null,
                    imageCache.getNImage(cachedId)!!
                )
            } else {
                imageCache.remove(cachedId, SessionStore.region, file0x3F00, imageCache.getCardNumber(cachedId))
            }
        }

        if (updateRequest == null) {
            // A reply without an update is raised as 500, one of the errors checkCards keeps per
            // sector.
            updateRequest = fetchCardUpdate(profileId, profileData, file0x3F00, data) ?: throw APIException(500)
            val newImage = updateRequest.image ?: return CardSyncItem(
                updateRequest.type,
                updateRequest.number,
                updateRequest.id,
                false
            )

            // Images without an id are cached under a negative id built from their hash
            val cachedImageId = updateRequest.id ?: -abs(newImage.contentHashCode())
            // Cached before writing, so if the write below fails, checkCardStatus can still apply
            // the image later.
            imageCache.add(
                cachedImageId,
                SessionStore.region,
                file0x3F00,
                profileId,
                updateRequest.type,
                updateRequest.number,
                data,
                newImage
            )
        }

        val image = updateRequest.image ?: return CardSyncItem(
            updateRequest.type,
            updateRequest.number,
            updateRequest.id,
            false
        )

        // The cache entry is removed only after a successful write. Its id is worked out again the
        // same way as when it was added. Any failure here, including a refused write, is reported
        // as -22.
        try {
            if (!cardWorker.updateCardImage(number, image)) throw APIException(-22)
            val requestId = updateRequest.id ?: -abs(image.contentHashCode())
            imageCache.remove(requestId, SessionStore.region, file0x3F00, updateRequest.number)
            return CardSyncItem(updateRequest.type, updateRequest.number, updateRequest.id, true)
        } catch (e: Exception) {
            throw APIException(-22)
        }
    }

    /**
     * Joins the records as hex and decodes them back, giving their bytes in order. For example,
     * records 01 02 and AB give bytes 01 02 AB. Throws if the card has no 5F01 file.
     */
    fun getFile5F01Bytes(card: VirtualCard): ByteArray {
        val file5F01 = card.file5F01!!
        val profileIds = file5F01.records.joinToString("") { HexUtils.toHex(it) }
        return CryptoUtils2.hexToBytes(profileIds)
    }

    /**
     * Any failure, including a reply without data, gives null.
     */
    suspend fun fetchCardColor(cardNumber: Int): CardColor? {
        return try {
            cardHelper.getCardColor(cardNumber).data!!
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Any failure, including a reply without data, gives null, which updateProfilesInfo then
     * drops.
     */
    suspend fun fetchCardProfile(cardNumber: Int): CardProfile? {
        return try {
            Logger.log("PROFILE_CHECK", "!getCardProfile $cardNumber", false)
            cardHelper.getCardProfile(cardNumber).data!!
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns -1 when no status is stored for the card.
     */
    private fun getStoredCardStatus(cardId: String): Int {
        val id = hashCardId(cardId)
        val groupName = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
        return App.getContext().getSharedPreferences(groupName, 0).getInt("virtual-card-status-$id", -1)
    }

    /**
     * SHA-256 of the card id, as hex. It is used as the suffix for per-card preference keys and
     * the keystore alias.
     */
    private fun hashCardId(cardId: String): String {
        val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
        messageDigest.update(CryptoUtils2.toBytes(cardId))
        return HexUtils.toHex(messageDigest.digest())
    }

    // AES/CBC with the given key; the IV is the first 16 bytes of the key's SHA-256 digest
    private fun aesCrypt(mode: Int, key: ByteArray, data: ByteArray): ByteArray {
        val iv = ByteArray(16)
        val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
        messageDigest.update(key)
        val digest = messageDigest.digest()
        System.arraycopy(digest, 0, iv, 0, 16)
        // Because the IV depends only on the key, the same key and data always produce the same
        // ciphertext.
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        cipher.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(data)
    }

    /**
     * Walks tag-length pairs from index 2; each step adds 2 plus the length byte. For example,
     * with a 5-byte value at 2, the next tag is at 9, and if that tag is 4A the uid is bytes 11 to
     * 17. Without a 4A tag the walk runs past the array and throws.
     */
    fun buildFile3F00Data(card: VirtualCard): ByteArray {
        val file3F00 = card.file3F00
        // The card's uid: the first 7 bytes of the value of tag 4A inside the MF's tag 88
        return generateSequence(2) { it + 2 + file3F00.data[it + 1] }.first { file3F00.data[it] == 0x4A.toByte() }.let { file3F00.data.copyOfRange(it + 2, it + 9) }
    }

    /**
     * Returns the options for one sector, or null if any step fails. cardSalt is the AES key for
     * the request.
     */
    suspend fun fetchCardState(
        imgId: Int,
        cardSalt: ByteArray?,
        file0x3F00: ByteArray,
        data: ByteArray
    ): CardOptions? {
        val result = try {
            val imageCache = ImageCache
            val cachedId = imageCache.getOperationID(SessionStore.region, file0x3F00, imgId)
            // A cached image built from the same card data is reported without asking the server:
            // sync is 1 and the original image is the data, so callers will sync it. A
            // non-negative cache id becomes the active operation.
            if (cachedId > Int.MIN_VALUE) {
                if (imageCache.getOImage(cachedId).contentEquals(data)) {
                    val activeOperation = if (cachedId >= 0) CardActiveOperationItem(cachedId, null) else null
                    return CardOptions(
                        2,
                        1,
                        activeOperation,
                        null,
                        imgId,
                        appId,
                        file0x3F00,
                        imageCache.getOImage(cachedId)
                    )
                }
                imageCache.remove(cachedId, SessionStore.region, file0x3F00, imageCache.getCardNumber(cachedId))
            }

            // Reached only when there is no usable cache entry; stale entries were removed just
            // above.
            val cipherData = aesCrypt(Cipher.ENCRYPT_MODE, cardSalt!!, data)
            cardHelper.getCardOptionsByKeys(file0x3F00, cipherData, imgId)
        } catch (e: Exception) {
            return null
        }

        try {
            // Status 7 is accepted like 0, but without options it still returns null.
            if (result.status == 0 || result.status == 7) {
                val options = result.data?.options
                if (options != null) {
                    return CardOptions(
                        1,
                        options.sync,
                        options.activeOperation,
                        options.availableOperations,
                        imgId,
                        appId,
                        file0x3F00,
                        data
                    )
                }
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Null entries and a null list both give an empty result.
     */
    override suspend fun getPresentCardProfiles(): List<CardProfile> = cardWorker.getPresentCardProfiles()?.filterNotNull() ?: emptyList()

    /**
     * Rebuilds every launcher shortcut from the user set in preferences, in stored order. It
     * returns early when the shortcut helper reports that no setup is required.
     */
    fun updateShortcuts() {
        if (!VirtualCardShortcutHelper.initializeRequire()) return

        val cardShortcuts = LinkedList<VirtualCardShortcutInfo>()
        val groupName = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
        val userSet = App.getContext().getSharedPreferences(groupName, 0).getString("virtual-card-user-set", null)
        // The user set is stored as one string with ids separated by "|"; a missing value gives no
        // shortcuts.
        val numbers: Collection<String> = userSet?.split("|") ?: emptyList()

        ArrayList(numbers).forEach {
            val visualInfo = cardWorker.getCardVisualInfo(it)
            val number = cardWorker.getCardNumber(it)
            val color = visualInfo.color
            val name = visualInfo.name
            val defaultProfileId = cardWorker.getCardColor(it)?.default
            // A card without a stored number still gets a shortcut, with an empty number.
            cardShortcuts.add(VirtualCardShortcutInfo(it, number ?: "", color, name, defaultProfileId))
        }

        VirtualCardShortcutHelper.initShortcuts(cardShortcuts)
    }
}
