package repository

import android.content.Intent
import android.nfc.NfcAdapter
import app.error.APIException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.cards.CardsAppTest

/** A purchase for a tapped MIFARE card (PurchaseCoroutine's operationsApi) is bought with what the last read saw. */
@RunWith(RobolectricTestRunner::class)
class MifareCardManagerTest : CardsAppTest() {

    @Test
    fun purchase_isForTheCardAndSectorReadInTheLastCheck() = runBlocking {
        val card = server.mifareCard(number)
        val manager = workers.apiWorker.parseCardFromIntent(Intent().putExtra(NfcAdapter.EXTRA_TAG, card.tag()))
        manager.checkCards()

        val created = manager.createCard(0, 0, 0, 1, 10000, 0, null)

        val operation = user.operations.single()
        assertEquals(created.id, operation["id"].asInt)
        assertEquals(listOf(number, "1", "0", "10000"), listOf("number", "mode", "sector", "amount").map { operation[it].asString })
        // a sector the check did not read can't be bought for
        assertEquals(-1, runCatching { manager.createCard(5, 0, 0, 1, 10000, 0, null) }.exceptionOrNull().let { (it as APIException).statusCode })
    }
}
