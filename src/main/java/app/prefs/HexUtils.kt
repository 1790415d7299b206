package app.prefs

import android.util.Base64

object HexUtils {

    private const val HEX_DIGITS = "0123456789ABCDEF"

    /** Upper-case hex, two digits a byte. */
    fun toHex(bytes: ByteArray): String {
        val result = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            result.append(HEX_DIGITS[v ushr 4]).append(HEX_DIGITS[v and 0x0F])
        }
        return result.toString()
    }

    /** Standard Base64 with padding, on one line: the form of every encoded field on the wire. */
    fun toBase64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    fun bytesToString(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)
}
