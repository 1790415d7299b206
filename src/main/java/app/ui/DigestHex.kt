package app.ui

import app.prefs.HexUtils
import java.security.MessageDigest

/**
 * Hex form of the digest of bytes, taken with the given algorithm and security provider.
 * expression names the digest in the message of the not-null check.
 */
fun digestHex(algorithm: String, provider: String, bytes: ByteArray, expression: String): String {
    val digest: ByteArray? = MessageDigest.getInstance(algorithm, provider).digest(bytes)
    return HexUtils.toHex(checkNotNull(digest) { expression })
}
