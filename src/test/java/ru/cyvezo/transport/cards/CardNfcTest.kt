package ru.cyvezo.transport.cards

import android.content.Intent
import android.nfc.NfcAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.fragment.CardNfcFragmentViewModel
import stubs.server.StubMifareCard

/** J06 error paths of a card read (the read to the balance page is in CardScreensTest). */
@RunWith(RobolectricTestRunner::class)
class CardNfcTest : CardsAppTest() {

    private fun tap(card: StubMifareCard): CardNfcFragmentViewModel = viewModel<CardNfcFragmentViewModel>().apply {
        handleIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tag()))
    }

    @Test
    fun sectorsThatDoNotOpenWithTheServersKeys_endInTheReadError() {
        val card = server.mifareCard(number).apply { setKeyB(0, ByteArray(6)); setKeyB(1, ByteArray(6)) }
        val nfc = tap(card)
        assertEquals(-21, await { nfc.selectedSector.value })
        assertEquals(nfc.errorCode, nfc.progress.value)
    }

    @Test
    fun aCardTheServerHasNoKeysFor_isNotACardOfThisSystem() {
        val nfc = tap(StubMifareCard(byteArrayOf(1, 2, 3, 4)))
        assertEquals(-20, await { nfc.selectedSector.value })
    }
}
