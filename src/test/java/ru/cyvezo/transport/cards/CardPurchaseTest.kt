/*
 * Checks that an unpaid top-up stays off the card and blocks a new purchase, using view models
 * only. A check by number fills SharedCardInfoViewModel with the wallet top-up chosen. The first
 * pay call creates an order that is never paid, and the second pay call fails with status code 1.
 * A later NFC tap of the same MIFARE card shows that its purse was not credited.
 */
package ru.cyvezo.transport.cards

import android.content.Intent
import android.nfc.NfcAdapter
import app.error.APIException
import app.ui.purchaseCoroutine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.fragment.CardNfcFragmentViewModel
import ru.cyvezo.transport.fragment.CardNumberFragmentViewModel
import ru.cyvezo.transport.fragment.PurchaseFragmentViewModel

/** Top-up rule: an unpaid top-up is not written and blocks a second purchase (the screen path is in CardScreensTest). */
@RunWith(RobolectricTestRunner::class)
class CardPurchaseTest : CardsAppTest() {

    /** The balance page after a check by number, with the wallet's top-up of 100.00 chosen (CardBalanceFragment.onAddClick). */
    private fun topUpChosen(): SharedCardInfoViewModel {
        val check = viewModel<CardNumberFragmentViewModel>()
        // The check by number fills cardResults, which are then handed to the shared view model.
        check.cardProcessing(number)
        return viewModel<SharedCardInfoViewModel>().apply {
            applyCheckResults(await { check.cardResults.value }, emptyList())
            lastCardId = 0
            // Picks the first available operation of type 0 on the first check result. first
            // throws if none exists.
            operationItem = checkResults[0]!!.options!!.availableOperations!!.first { it.type == 0 }
            sectorId = 10000
        }
    }

    /** The purchase screen's Pay (ButtonClickHandler): no saved bank card, none remembered. */
    private fun pay(card: SharedCardInfoViewModel): PurchaseFragmentViewModel = viewModel<PurchaseFragmentViewModel>().apply {
        // purchaseCoroutine runs to its end inside runBlocking, so the order exists before pay
        // returns.
        runBlocking {
            purchaseCoroutine(this, this@apply, card.callback, card.getVirtualId(), card.lastCardId!!, card.operationItem!!.type,
                card.operationItem!!.series, null, card.sectorId!!, false, card.cardRequest, card.cardNumber)
        }
    }

    private fun tap(): Pair<CardNfcFragmentViewModel, stubs.server.StubMifareCard> {
        val card = server.mifareCard(number)
        val nfc = viewModel<CardNfcFragmentViewModel>()
        // The same card number is tapped, so the server's pending order for it is seen on the
        // read.
        nfc.handleIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tag()))
        await { nfc.checkResults.value }
        return nfc to card
    }

    @Test
    fun anUnpaidTopUp_isNotWrittenAndBlocksASecondPurchase() {
        val card = topUpChosen()
        pay(card)
        // A second purchase is made while the first order is still unpaid.
        val second = pay(card)
        // The failure lands in the profile LiveData as an APIException with status code 1.
        assertEquals(1, (second.profile.value!!.exception as APIException).statusCode)

        val (nfc, mifare) = tap()
        // The purse in sector 0 holds PURSE_LIMIT minus 46500, with nothing of the unpaid top-up
        // added.
        assertEquals(server.PURSE_LIMIT - 46500, mifare.value(0))
        assertEquals(17, nfc.sectorInfos.value!![0]!!.operationStatus)
    }
}
