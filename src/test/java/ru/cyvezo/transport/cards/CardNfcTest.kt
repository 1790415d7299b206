/*
 * Puts stub cards from the test server into NFC tag-discovered intents for
 * CardNfcFragmentViewModel, and reads the outcome from its LiveData. Failed reads leave a negative
 * code in selectedSector, and a good read fills checkResults. The MIFARE stubs are altered to walk
 * each failing path: sectors given a new key B, sectors that cannot be read, and a card the server
 * has no keys for. The CIPURSE tests load CardIsoDepShadow so the stub card answers real
 * transceive calls.
 */
package ru.cyvezo.transport.cards

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.cyvezo.transport.fragment.CardNfcFragmentViewModel
import stubs.server.StubMifareCard

/** Error paths of a card read, and a CIPURSE card written on a tap (the read to the balance page is in CardScreensTest). */
@RunWith(RobolectricTestRunner::class)
class CardNfcTest : CardsAppTest() {

    /**
     * A CIPURSE card number, separate from the inherited number used for MIFARE cards.
     */
    private val cipurse = "2345678901"

    /**
     * Delivers the tag the way Android does, as an ACTION_TECH_DISCOVERED intent carrying
     * EXTRA_TAG.
     */
    private fun tap(tag: Tag): CardNfcFragmentViewModel = viewModel<CardNfcFragmentViewModel>().apply {
        handleIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
    }

    @Test
    fun sectorsThatDoNotOpenWithTheServersKeys_endInTheReadError() {
        // Sectors 0 and 1 get a new key B that differs from the one the server holds.
        val card = server.mifareCard(number).apply { setKeyB(0, ByteArray(6)); setKeyB(1, ByteArray(6)) }
        val nfc = tap(card.tag())
        // await returns the first non-null value of the LiveData.
        assertEquals(-21, await { nfc.selectedSector.value })
        // On this error, the progress value is set to the view model's errorCode.
        assertEquals(nfc.errorCode, nfc.progress.value)
    }

    @Test
    fun sectorsThatOpenButCannotBeRead_endInTheReadError() {
        // Sectors 0 and 1 authenticate but refuse reads.
        val card = server.mifareCard(number).apply { unreadable += listOf(0, 1) }
        val nfc = tap(card.tag())
        assertEquals(-21, await { nfc.selectedSector.value })
        assertEquals(nfc.errorCode, nfc.progress.value)
    }

    @Test
    fun aCardTheServerHasNoKeysFor_isNotACardOfThisSystem() {
        // A stub card with a four-byte UID the server has no keys for.
        val nfc = tap(StubMifareCard(byteArrayOf(1, 2, 3, 4)).tag())
        assertEquals(-20, await { nfc.selectedSector.value })
    }

    @Test
    @Config(shadows = [CardIsoDepShadow::class])
    fun aCipurseCardWithoutTheTransportApplication_isNotACardOfThisSystem() {
        // The card's application id is replaced, so the transport application cannot be selected.
        val nfc = tap(server.cipurseCard(cipurse).apply { aid = ByteArray(13) }.tag())
        assertEquals(-20, await { nfc.selectedSector.value })
    }

    /** On a CIPURSE card, a paid top-up goes onto the card, as the server's record updates, on the next tap. */
    @Test
    @Config(shadows = [CardIsoDepShadow::class])
    fun aPaidTopUp_isWrittenToACipurseCardOnTap() {
        // Creates a top-up order for the card through the API worker, then has the server mark it
        // paid before the tap.
        server.markPaid(runBlocking { workers.apiWorker.createCard(cipurse, 0, 0, 0, 1, 10000, 0, null) }.id)
        val card = server.cipurseCard(cipurse)
        val nfc = tap(card.tag())
        val results = await { nfc.checkResults.value }
        // Record 1 read as a little-endian int holds 35000, which the description shows as 350.00.
        assertEquals(35000, ByteBuffer.wrap(card.record(1)).order(ByteOrder.LITTLE_ENDIAN).int)
        assertEquals("Balance 350.00", results[0]!!.state.description)
    }
}
