package app.prefs

import android.util.Base64

object CryptoUtils2 {

    fun toBytes(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)

    /** Bytes of a hex string, upper or lower case, two digits a byte. */
    fun hexToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { (Character.digit(hex[2 * it], 16) shl 4 or Character.digit(hex[2 * it + 1], 16)).toByte() }

    fun decodeBase64(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)
}
