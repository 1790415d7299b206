package app.prefs

import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The encodings of the wire: they must round-trip and match what the server reads. */
@RunWith(RobolectricTestRunner::class)
class ByteConversionsTest {

    private val allBytes = ByteArray(256) { it.toByte() }

    @Test
    fun hexRoundTripsEveryByte() {
        val hex = HexUtils.toHex(allBytes)
        assertEquals("007F80FF", HexUtils.toHex(byteArrayOf(0, 0x7F, 0x80.toByte(), 0xFF.toByte())))
        assertArrayEquals(allBytes, CryptoUtils2.hexToBytes(hex))
        assertArrayEquals(allBytes, hex.lowercase().hexToBytes())
    }

    @Test
    fun base64IsOneStandardLine() {
        val long = ByteArray(300) { (it * 7).toByte() }
        val text = long.toBase64()
        // a path segment or JSON field: no line breaks, the standard alphabet the server decodes
        assertFalse(text.contains('\n'))
        assertEquals(Base64.getEncoder().encodeToString(long), text)
        assertArrayEquals(long, text.decodeBase64())
    }
}
