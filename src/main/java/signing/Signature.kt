package signing

import app.prefs.CryptoUtils
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The {signature} path segment of a signed route: lowercase hex of HMAC-SHA256 over the UTF-8
 * message, keyed by the session key (CryptoUtils.secretKey), so a request is bound to its session.
 */
fun getSignature(message: String): String {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(CryptoUtils.secretKey!!, "HmacSHA256"))
    return mac.doFinal(message.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
