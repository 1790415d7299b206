/*
 * Declares the suspend card operations: keys, profiles, list, colour, issuing, status, state,
 * options, syncing and buying, each wrapped in ApiResponse. State, options and purchase each come
 * both as a call keyed by card number and as calls keyed by the sk and ck byte arrays.
 */
package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardIssueResponseData
import ru.cyvezo.transport.api.models.card.CardKeysResponseData
import ru.cyvezo.transport.api.models.card.CardListResponseData
import ru.cyvezo.transport.api.models.card.CardOptionsResponseData
import ru.cyvezo.transport.api.models.card.CardPurchaseResponseData
import ru.cyvezo.transport.api.models.card.CardStateResponseData
import ru.cyvezo.transport.api.models.card.CardStatusResponseData
import ru.cyvezo.transport.api.models.card.CardSyncResponseData
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile

interface CardHelper {
    /**
     * color is nullable, so callers may leave it out.
     */
    suspend fun getCardKeys(cardId: Int, sk: ByteArray, color: Int?): ApiResponse<CardKeysResponseData>
    suspend fun getCardProfile(cardId: Int): ApiResponse<CardProfile>
    suspend fun getCardProfiles(): ApiResponse<List<CardProfile>>
    suspend fun getCardList(): ApiResponse<CardListResponseData>
    suspend fun getCardColor(cardId: Int): ApiResponse<CardColor>
    /**
     * Every parameter defaults to null, so a caller names only the identifiers it has; no
     * combination is enforced by this signature.
     */
    suspend fun issueCard(
        number: String? = null,
        cardId: Int? = null,
        profileId: Int? = null,
        fingerprint: String? = null,
        colorId: Int? = null
    ): ApiResponse<CardIssueResponseData>
    suspend fun getCardStatus(number: String, code: String): ApiResponse<CardStatusResponseData>
    /**
     * Number-based variant of getCardStateByKeys; flags may be null.
     */
    suspend fun getCardStateByNumber(number: String, flags: Int?): ApiResponse<CardStateResponseData>
    /**
     * Takes the same arguments as getCardState plus a nullable syncKeys.
     */
    suspend fun getCardStateByKeys(
        sk: ByteArray,
        ck: ByteArray,
        syncCard: Int?,
        syncKeys: Int?
    ): ApiResponse<CardStateResponseData>
    suspend fun getCardState(
        sk: ByteArray,
        ck: ByteArray,
        syncCard: Int?
    ): ApiResponse<CardStateResponseData>
    /**
     * Unlike state, options and purchase, syncing has only a key-based form.
     */
    suspend fun syncCard(
        sk: ByteArray,
        ck: ByteArray,
        syncFlags: Int?,
        appVer: Int?
    ): ApiResponse<CardSyncResponseData>
    suspend fun getCardOptionsByNumber(number: String, syncFlags: Int?): ApiResponse<CardOptionsResponseData>
    suspend fun getCardOptionsByKeys(
        sk: ByteArray,
        ck: ByteArray,
        syncFlags: Int?
    ): ApiResponse<CardOptionsResponseData>
    suspend fun getCardOptions(
        sk: ByteArray,
        ck: ByteArray,
        syncCard: Int?,
        cardSector: Int?
    ): ApiResponse<CardOptionsResponseData>
    /**
     * Number-based purchase; the five option values are required ints and only syncCard and
     * personalInfo may be null.
     */
    suspend fun purchaseCardById(
        number: String,
        syncCard: Int?,
        option1: Int,
        option2: Int,
        option3: Int,
        option4: Int,
        option5: Int,
        personalInfo: String?
    ): ApiResponse<CardPurchaseResponseData>
    /**
     * Same as purchaseCard plus a nullable syncKeys.
     */
    suspend fun purchaseCardOffline(
        sk: ByteArray,
        ck: ByteArray,
        syncCard: Int?,
        syncKeys: Int?,
        option1: Int,
        option2: Int,
        option3: Int,
        option4: Int,
        option5: Int,
        personalInfo: String?
    ): ApiResponse<CardPurchaseResponseData>
    suspend fun purchaseCard(
        sk: ByteArray,
        ck: ByteArray,
        syncCard: Int?,
        option1: Int,
        option2: Int,
        option3: Int,
        option4: Int,
        option5: Int,
        personalInfo: String?
    ): ApiResponse<CardPurchaseResponseData>
}
