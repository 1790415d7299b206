package crypto

import java.security.MessageDigest

object IvUtils {

    /**
     * The IV for a key: the first 16 bytes (one AES block) of SHA-256(key), so a key always gets
     * the same IV, as SessionStore.storeSecretKey derives it.
     */
    fun deriveIv(key: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256", "SC")
        digest.update(key)
        return digest.digest().copyOf(16)
    }
}
