/*
 * Declares the operations on virtual card records: card lists, per-card lookups and updates,
 * colours, profiles, status data and issuing. Many methods take a vid string, and the number-based
 * lookups return a nullable vid or item. Plain methods are synchronous, while the suspend members
 * cover profiles, colour-update ids, details and photo. loadSelectedCardPersoExtra reaches
 * getPCardInfoDetail through a VirtualCipurseCardWorkerImpl to fill its ref. issueCard defaults
 * profileId to null, so callers may pass only visibleId and panCode.
 */
package ru.cyvezo.transport.virtualcard

import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.api.models.card.CardStateDescription
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface VirtualCipurseCardWorker {

    fun getUserCardsList(): List<String>

    fun refreshUserCardList()

    fun getGlobalCardsList(): List<String>

    fun getSelectedCard(): VirtualCard?

    fun getCard(vid: String): VirtualCard?

    fun updateCard(card: VirtualCard)

    fun cardsPreload()

    fun putToUpdatedCardList(vid: String)

    fun removeFromUpdatedCardList(vid: String)

    fun getUpdatedCardList(): List<String>

    fun moveCardToUserSet(vid: String)

    fun findUserCardVidByNumber(cardNumber: String): String?

    fun findCardVidByNumber(cardNumber: String): String?

    fun findCardByNumber(cardNumber: String): VirtualCardVisualInfo?

    fun getCardColors(colorsList: List<Int>): List<CardColor>?

    fun getCardColor(cardColorId: Int): CardColor?

    fun getCardColor(vid: String): CardColor?

    fun updateCardColorsInfo(colors: List<CardColor>)

    fun getCardNumber(vid: String): String?

    fun updateCardNumber(vid: String, cardNumber: String)

    fun getCardFingerprint(vid: String): String?

    fun getCardExpdate(vid: String): String?

    fun getCardProfileId(vid: String): Int?

    fun getCardProfileInfo(vid: String): Int

    /**
     * The return type is non-null, unlike findCardByNumber, so for an unknown vid an
     * implementation must still return a VirtualCardVisualInfo or throw.
     */
    fun getCardVisualInfo(vid: String): VirtualCardVisualInfo

    fun updateCardVisualInfo(vid: String, info: VirtualCardVisualInfo)

    /**
     * Keyed by both vid and stateId, the same pair that saveCardStateDescription takes.
     */
    fun getCardStateDescription(vid: String, stateId: Int): CardStateDescription?

    fun saveCardStateDescription(vid: String, stateId: Int, description: String)

    fun getCardNumberInfo(cardNumber: String): CardListItem?

    fun initCard(visibleId: String, panCode: String): Boolean

    fun updateCardData(vid: String, data: String): Boolean

    fun updateCardImage(vid: String, imageSrc: ByteArray): Boolean

    fun updateCardPDataAvailable(vid: String): Boolean

    /**
     * Returns a List<String> rather than the Boolean that updateCardData, updateCardImage and
     * updateCardPDataAvailable return.
     */
    fun updateCardPData(vid: String, data: String?, expDate: String?): List<String>

    fun cardDataPresent(vid: String): Boolean

    /**
     * Overloaded: this form takes a VirtualCard and the next takes a vid string; Kotlin picks one
     * by argument type.
     */
    fun cardFullDataPresent(card: VirtualCard): Boolean

    fun cardFullDataPresent(vid: String): Boolean

    fun removeCardPData(vid: String)

    fun incrementDecError(vid: String): Int

    fun removeCard(vid: String)

    fun removeRestoreCardInfo(vid: String)

    fun checkUnusedFields(fields: List<String>)

    fun checkMissingFields(fields: List<String>): List<String>

    fun updateFields(fields: List<PCardInfoField>)

    fun getRestoreCardInfo(vid: String): String?

    fun saveRestoreCardInfo(vid: String, data: String)

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun getDataForStatus(vid: String): String?

    fun updateCardLastStatus(vid: String, lastStatus: Int)

    fun updateCardLastStatusTime(vid: String)

    fun getCardLastStatus(vid: String): Int

    fun getCardLastStatusTime(vid: String): Long

    fun getRestoreCardVidByNumber(cardNumber: String): String?

    fun getSelectedCardPersoExtra(): String?

    suspend fun getCardProfiles(): List<CardProfile?>?

    suspend fun updateCardProfilesInfo(profiles: List<CardProfile>)

    /**
     * Accepts a null date string but must still return a VirtualCardExpDateStatus value or throw.
     */
    fun cardExpDateValid(expDate: String?): VirtualCardExpDateStatus

    fun getPCardDataUpdated(vid: String): String?

    suspend fun getCardProfilesIds(init: Boolean): List<Int>

    /**
     * Suspends like getCardProfilesIds and takes the same init flag, so it needs a coroutine or
     * suspend caller.
     */
    suspend fun getCardColorsUpdateRequireIds(init: Boolean): List<Int>

    suspend fun getPresentCardProfilesIds(): List<Int>

    suspend fun getPresentCardProfiles(): List<CardProfile?>?

    suspend fun getCardProfile(id: Int): CardProfile?

    suspend fun getPCardInfoDetail(vid: String): PCardInfoDetail?

    suspend fun getPCardPhoto(vid: String): String?

    fun issueCard(
        visibleId: String,
        panCode: String,
        profileId: Int? = null
    )
}
