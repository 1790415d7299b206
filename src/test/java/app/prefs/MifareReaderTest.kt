/*
 * Builds a tag whose second technology entry carries no extras. Checks that classifyTag still
 * classifies it as 0 and stores its UID in MifareReader.tagId.
 */
package app.prefs

import android.nfc.Tag
import android.os.Bundle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubMifareCard

@RunWith(RobolectricTestRunner::class)
class MifareReaderTest {
    @Test
    fun classifyTag_copiesTheNfcAExtrasToMifareClassic_onThisApiLevel() {
        val card = StubMifareCard(byteArrayOf(0x11, 0x22, 0x33, 0x44))
        val nfcA = Bundle().apply { putShort("sak", 0x08); putByteArray("atqa", byteArrayOf(0x04, 0x00)) }
        // No MifareClassic extras: the tag is rebuilt through its parcel (which holds a cookie on API 35)
        val tag = Tag(card.uid, intArrayOf(1, 8), arrayOf(nfcA, null), 1, 5L, card)

        // 0 is the class expected once the NfcA sak and atqa are copied over for the MifareClassic
        // entry.
        assertEquals(0, MifareReader.NfcHelper.classifyTag(tag))
        assertArrayEquals(card.uid, MifareReader.tagId)
    }
}
