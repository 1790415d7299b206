package app.prefs

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object Security {

    /** AES-CBC under the "SC" provider; the flag picks PKCS7 padding, else none. */
    object Crypt {

        fun aesEncrypt(data: ByteArray, key: ByteArray, iv: ByteArray, padding: Boolean): ByteArray =
            run(Cipher.ENCRYPT_MODE, data, key, iv, padding)

        fun aesDecrypt(data: ByteArray, key: ByteArray, iv: ByteArray, padding: Boolean): ByteArray =
            run(Cipher.DECRYPT_MODE, data, key, iv, padding)

        private fun run(mode: Int, data: ByteArray, key: ByteArray, iv: ByteArray, padding: Boolean): ByteArray {
            val cipher = Cipher.getInstance(if (padding) "AES/CBC/PKCS7Padding" else "AES/CBC/NoPadding", "SC")
            cipher.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            return cipher.doFinal(data)
        }
    }
}
