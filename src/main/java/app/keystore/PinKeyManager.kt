/*
 * Sets up an RSA key pair in the Android keystore and gets a shared cipher ready to encrypt or
 * decrypt with it. isSupported must run first: it opens the keystore, creates the OAEP cipher and
 * generates the key pair if the alias has none. After that, initCipher loads the keystore and
 * initializes the cipher with the public key to encrypt or the private key to decrypt. All three
 * helpers share the mutable keyStore, keyPairGenerator and cipher fields held by this object.
 */
package app.keystore

import android.annotation.TargetApi
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.UnrecoverableKeyException
import java.security.spec.InvalidKeySpecException
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.security.KeyFactory

import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

object PinKeyManager {
    private val TRANSFORMATION: String = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
    private val KEY_ALIAS: String = "key_for_pin_tyty442342"
    private val KEY_STORE: String = "AndroidKeyStore"
    /**
     * Only isSupported assigns keyStore and cipher, apart from the invalidation handler in
     * initCipher. Any earlier use of the init helpers throws on the !! checks, and initCipher
     * turns that into false.
     */
    var keyStore: KeyStore? = null
    var keyPairGenerator: KeyPairGenerator? = null
    var cipher: Cipher? = null

    object KeyOps {
        @TargetApi(value = Build.VERSION_CODES.M)
        fun generateKey(): Boolean {
            try {
                keyPairGenerator = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE)
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
                return false
            } catch (e: NoSuchProviderException) {
                e.printStackTrace()
                return false
            }

            try {
                // The key pair can both encrypt and decrypt, uses OAEP padding with SHA-256 or
                // SHA-512 digests, and can be used only after the user has authenticated.
                keyPairGenerator!!.initialize(
                    KeyGenParameterSpec.Builder(KEY_ALIAS,
                            KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT)
                           .setDigests(KeyProperties.DIGEST_SHA256,
                                       KeyProperties.DIGEST_SHA512)
                           .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                           .setUserAuthenticationRequired(true)
                           .build()
                )

                keyPairGenerator!!.generateKeyPair()
                // The generated pair is stored in the keystore under KEY_ALIAS. The returned
                // object is dropped because later code looks the keys up by alias.
                return true

            } catch (e: InvalidAlgorithmParameterException) {
                e.printStackTrace()
            }

            return false
        }

        fun initCipher(opmode: Int): Boolean {
            try {
                // The keystore must be loaded before it can be queried. A null keyStore, for
                // example when isSupported was never called, lands in the generic catch below and
                // returns false.
                keyStore!!.load(null)
                when (opmode) {
                    Cipher.ENCRYPT_MODE -> initPublicCipher(opmode)
                    Cipher.DECRYPT_MODE -> initPrivateCipher(opmode)
                    else -> return false
                }
                // This is reached only if the helper returned without throwing. Any other failure,
                // such as a missing alias or a wrong key type, returns false through the last
                // catch.
                return true
            } catch (e: KeyPermanentlyInvalidatedException) {
                // The stored key can no longer be used, so a fresh keystore is opened and the
                // alias is deleted. The next isSupported call then generates a new pair. The
                // deleted flag only records whether the keystore opened, and false is returned
                // either way.
                var deleted: Boolean = true

                try {
                    keyStore = KeyStore.getInstance(KEY_STORE)
                    keyStore!!.load(null)
                } catch(e: Exception) {
                    deleted = false
                }

                if (deleted) {
                    try {
                        keyStore?.deleteEntry(KEY_ALIAS)
                    } catch (e: KeyStoreException) {
                        e.printStackTrace()
                    }
                }

                return false
            } catch (e: Exception) {
                return false
            }
        }

        @Throws(InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class,
                UnrecoverableKeyException::class)
        fun initPrivateCipher(opmode: Int) {
            // The key is read with a null password. If the entry is not a PrivateKey, the cast
            // throws ClassCastException.
            val privateKey: PrivateKey = keyStore!!.getKey(KEY_ALIAS, null)
                                                          as PrivateKey
            cipher!!.init(opmode, privateKey)
        }

        @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class,
                NoSuchAlgorithmException::class, InvalidKeySpecException::class)
        fun initPublicCipher(opmode: Int) {
            // getCertificate returns null when the alias is absent, which makes this line throw.
            val publicKey: PublicKey = keyStore!!.getCertificate(KEY_ALIAS).publicKey
            // Rebuild the public key from its encoded form so the cipher takes explicit OAEP parameters
            val kf: KeyFactory = KeyFactory.getInstance(publicKey.algorithm)
            val keySpec: X509EncodedKeySpec = X509EncodedKeySpec(publicKey.encoded);
            val unrestrictedPublicKey: PublicKey = kf.generatePublic(keySpec);
            // The main digest is SHA-256 and MGF1 uses SHA-1, so the decrypting side must use the
            // same pairing to recover the plaintext.
            val spec: OAEPParameterSpec = OAEPParameterSpec("SHA-256", "MGF1",
                    MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)

            cipher!!.init(opmode, unrestrictedPublicKey, spec)
        }

        fun isSupported(): Boolean {
            try {
                keyStore = KeyStore.getInstance(KEY_STORE)
                keyStore!!.load(null)
            } catch(e: Exception) {
                return false
            }

            try {
                cipher = Cipher.getInstance(TRANSFORMATION)
            } catch (e: Exception) {
                return false
            }

            try {
                // Because of the short-circuit, a key is generated only when the alias is missing,
                // so an existing key is never replaced.
                return keyStore!!.containsAlias(KEY_ALIAS) || generateKey()
            } catch (e: Exception) {}

            // This is reached only when containsAlias or generateKey throws.
            return false
        }
    }
}
