package app.crypto

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import ru.cyvezo.transport.App

/**
 * The Android Keystore key that wraps the PIN phrase for biometric unlock. The IV of the last
 * encryption is kept beside the phrase, for decryption.
 */
object KeystoreHelper {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val KEY_NAME = "pin-phrase"
    private const val TRANSFORMATION = "AES/CBC/PKCS7Padding"

    lateinit var cipher: Cipher

    fun hasKey(): Boolean {
        return try {
            KeyStore.getInstance(KEYSTORE).apply { load(null) }.containsAlias(KEY_NAME)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * mode is a Cipher mode: 1 encrypts (making the key when there is none), 2 decrypts. False
     * when the cipher can't be set up.
     */
    fun initCipher(mode: Int): Boolean {
        return try {
            val prefs = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
            cipher = Cipher.getInstance(TRANSFORMATION)
            if (mode == Cipher.ENCRYPT_MODE) {
                cipher.init(mode, if (hasKey()) key() else createKey())
                prefs.edit().putString("pin-phrase-iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP)).commit()
            } else {
                val iv = Base64.decode(prefs.getString("pin-phrase-iv", ""), Base64.NO_WRAP)
                cipher.init(mode, key(), IvParameterSpec(iv))
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        return keyStore.getKey(KEY_NAME, null) as SecretKey
    }

    private fun createKey(): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build()
        )
        return generator.generateKey()
    }
}
