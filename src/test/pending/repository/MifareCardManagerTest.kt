package repository

import android.content.Intent
import api.helpers.CardHelper
import app.prefs.FeatureFlags
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.app.AppFeatures
import ru.cyvezo.transport.api.models.card.*
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import stubs.server.StubMifareCard

@RunWith(RobolectricTestRunner::class)
class MifareCardManagerTest {
    private val key = byteArrayOf(1, 2, 3, 4, 5, 6)

    /** Server side of one card: key for sector 5, one pending write lowering the value to 700. */
    private inner class Server : CardHelper {
        var synced = false
        override suspend fun getCardKeys(cardId: Int, sk: ByteArray, color: Int?) =
            if (color == 5) ApiResponse(0, CardKeysResponseData(CardKey(key, 5))) else ApiResponse(7)
        override suspend fun getCardOptions(sk: ByteArray, ck: ByteArray, syncCard: Int?, cardSector: Int?) =
            ApiResponse(0, CardOptionsResponseData(CardOptionsItem(if (synced) 0 else 1, CardActiveOperationItem(42, null))))
        override suspend fun syncCard(sk: ByteArray, ck: ByteArray, syncFlags: Int?, appVer: Int?): ApiResponse<CardSyncResponseData> {
            synced = true
            val image = ck.copyOf(); image[0] = 0xBC.toByte(); image[1] = 0x02; image[2] = 0; image[3] = 0
            return ApiResponse(0, CardSyncResponseData(CardUpdateItem(0, "1234", 42, image)))
        }
        override suspend fun getCardStateByKeys(sk: ByteArray, ck: ByteArray, syncCard: Int?, syncKeys: Int?) =
            ApiResponse(0, CardStateResponseData(CardStateItem("1234", "value " + (ck[0].toInt() and 0xFF or ((ck[1].toInt() and 0xFF) shl 8)))))
        override suspend fun getCardProfile(cardId: Int): ApiResponse<CardProfile> = TODO()
        override suspend fun getCardProfiles(): ApiResponse<List<CardProfile>> = TODO()
        override suspend fun getCardList(): ApiResponse<CardListResponseData> = TODO()
        override suspend fun getCardColor(cardId: Int): ApiResponse<CardColor> = TODO()
        override suspend fun issueCard(number: String?, cardId: Int?, profileId: Int?, fingerprint: String?, colorId: Int?): ApiResponse<CardIssueResponseData> = TODO()
        override suspend fun getCardStatus(number: String, code: String): ApiResponse<CardStatusResponseData> = TODO()
        override suspend fun getCardStateByNumber(number: String, flags: Int?): ApiResponse<CardStateResponseData> = TODO()
        override suspend fun getCardState(sk: ByteArray, ck: ByteArray, syncCard: Int?): ApiResponse<CardStateResponseData> = TODO()
        override suspend fun getCardOptionsByNumber(number: String, syncFlags: Int?): ApiResponse<CardOptionsResponseData> = TODO()
        override suspend fun getCardOptionsByKeys(sk: ByteArray, ck: ByteArray, syncFlags: Int?): ApiResponse<CardOptionsResponseData> = TODO()
        override suspend fun purchaseCardById(number: String, syncCard: Int?, option1: Int, option2: Int, option3: Int, option4: Int, option5: Int, personalInfo: String?): ApiResponse<CardPurchaseResponseData> = TODO()
        override suspend fun purchaseCardOffline(sk: ByteArray, ck: ByteArray, syncCard: Int?, syncKeys: Int?, option1: Int, option2: Int, option3: Int, option4: Int, option5: Int, personalInfo: String?): ApiResponse<CardPurchaseResponseData> = TODO()
        override suspend fun purchaseCard(sk: ByteArray, ck: ByteArray, syncCard: Int?, option1: Int, option2: Int, option3: Int, option4: Int, option5: Int, personalInfo: String?): ApiResponse<CardPurchaseResponseData> = TODO()
    }

    @Test
    fun checkCards_writesThePendingImage_andReportsTheNewState() = runBlocking {
        FeatureFlags.saveFeatures(AppFeatures(cardType = listOf(0), cardSector = listOf(CardSectorItem(5, "Wallet")), cardSync = 1))
        val card = StubMifareCard(byteArrayOf(0x11, 0x22, 0x33, 0x44)).apply { setKeyB(5, key); setValue(5, 1000) }
        val worker = MifareWorkerImpl()
        assertTrue(worker.checkMifare(card.tag()))
        val manager = MifareCardManager(Server(), worker, Intent(), 0, worker.getUid()!!)

        val result = manager.checkCards()

        assertEquals(700, card.value(5))
        assertEquals("value 700", result[5]!!.state.description)
        assertTrue(result[5]!!.syncResult!!.imagePresence)
    }
}
