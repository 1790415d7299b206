package app.prefs

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {

    var secretKey: ByteArray? = null

    var cachedValue: String? = null

    val helper = AesCipher

    // IV — первые 16 байт SHA-256 от ключа
    object AesCipher {
            fun encrypt(message: ByteArray): ByteArray {
                val key = secretKey!!
                val IV = ByteArray(16)
                val messageDigest = MessageDigest.getInstance("SHA-256", "SC").apply {
                    update(key)
                }.digest()

                System.arraycopy(messageDigest, 0, IV, 0, 16)
                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
                val ivParameterSpec = IvParameterSpec(IV)
                val keySpec = SecretKeySpec(key, "AES")

                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec)

                return cipher.doFinal(message)
            }

        @Synchronized
            fun decrypt(message: ByteArray): ByteArray {
                val key = secretKey!!

                val IV = ByteArray(16)
                val messageDigest = MessageDigest.getInstance("SHA-256", "SC").apply {
                    update(key)
                }.digest()
                System.arraycopy(messageDigest, 0, IV, 0, 16)

                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(IV))

                return cipher.doFinal(message)
            }
    }
}
