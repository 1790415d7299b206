package stubs.server

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The server side of the app's session protocol, written from the app's callers:
 * - keys: X25519 (raw 32-byte keys, on the JDK's XDH);
 * - session key K = SHA-256(X25519(server secret, device public key));
 * - fields: Base64(AES/CBC/PKCS#7 under K, IV = first 16 bytes of SHA-256(K));
 * - signatures: lowercase hex HMAC-SHA256(K, UTF-8 message).
 */
object StubCrypto {
    private val random = SecureRandom()
    private val publicPrefix = hex("302a300506032b656e032100")
    private val secretPrefix = hex("302e020100300506032b656e04220420")
    private val basePoint = ByteArray(32).also { it[0] = 9 }

    fun hex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    fun toHex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    /** X25519(secret, public) on raw 32-byte keys. */
    fun x25519(secret: ByteArray, public: ByteArray): ByteArray {
        val factory = KeyFactory.getInstance("X25519")
        val sk = factory.generatePrivate(PKCS8EncodedKeySpec(secretPrefix + secret))
        val pk = factory.generatePublic(X509EncodedKeySpec(publicPrefix + public))
        return KeyAgreement.getInstance("X25519").run {
            init(sk)
            doPhase(pk, true)
            generateSecret()
        }
    }

    /** A key pair: (secret, public). */
    fun keyPair(): Pair<ByteArray, ByteArray> {
        val secret = randomBytes(32)
        return secret to x25519(secret, basePoint)
    }

    fun sessionKey(serverSecret: ByteArray, devicePublic: ByteArray): ByteArray = sha256(x25519(serverSecret, devicePublic))

    private fun cipher(mode: Int, key: ByteArray): Cipher =
        Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(sha256(key).copyOf(16)))
        }

    fun encrypt(key: ByteArray, plain: ByteArray): ByteArray = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain)

    fun decrypt(key: ByteArray, data: ByteArray): ByteArray = cipher(Cipher.DECRYPT_MODE, key).doFinal(data)

    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

    /** Base64 (standard or URL-safe, line breaks allowed) or hex, as the app's encoders may send. */
    fun decodeField(s: String): ByteArray {
        val t = s.filterNot { it.isWhitespace() }
        if (t.length % 32 == 0 && t.all { it in '0'..'9' || it in 'a'..'f' }) return hex(t)
        return Base64.getDecoder().decode(t.replace('-', '+').replace('_', '/'))
    }

    /** BLOB: Base64 of the session-encrypted UTF-8 text. */
    fun seal(key: ByteArray, text: String): String = b64(encrypt(key, text.toByteArray(Charsets.UTF_8)))

    fun open(key: ByteArray, field: String): String = String(decrypt(key, decodeField(field)), Charsets.UTF_8)

    fun sign(key: ByteArray, message: String): String =
        toHex(Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(message.toByteArray(Charsets.UTF_8))
        })
}
