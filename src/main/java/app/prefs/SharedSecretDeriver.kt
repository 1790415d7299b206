package app.prefs

import com.goterl.lazycode.lazysodium.LazySodiumAndroid
import com.goterl.lazycode.lazysodium.utils.Key
import java.security.MessageDigest

/**
 * Session key agreement: the device's X25519 secret key with the server's public key from the
 * login reply. The session key is SHA-256 of the X25519 shared secret (32 bytes, so AES-256).
 */
class SharedSecretDeriver(val sodium: LazySodiumAndroid) {

    fun deriveSharedSecretHash(serverPublicKey: ByteArray, clientSecretKey: ByteArray): ByteArray {
        val sharedSecret = sodium.cryptoScalarMult(Key.fromBytes(clientSecretKey), Key.fromBytes(serverPublicKey)).asBytes
        return MessageDigest.getInstance("SHA-256").digest(sharedSecret)
    }
}
