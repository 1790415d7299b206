package app.deeplink

import android.content.Context
import app.prefs.HexUtils
import app.prefs.SessionManager
import com.google.gson.Gson
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.card.CardCreatedOperation
import ru.cyvezo.transport.api.models.card.CardOperationItem

/**
 * The pending card operation kept (as JSON) while the bank's payment page is open, read back when
 * the payment-complete deep link returns to the app and handed to the card tab.
 */
data class LaunchArguments(
    val cardNumber: String,
    val cardName: String,
    val isLinked: Boolean,
    val isAttached: Boolean,
    val operation: CardOperationItem,
    val createdOperation: CardCreatedOperation
) {
    /**
     * Stores these arguments in settings/deeplink-operation the way NewMainActivity reads them back:
     * JSON, AES/CBC under the session's secret key with the first 16 bytes of
     * SHA-256(SHA-256(key)) as IV, then Base64. Throws when no secret key is set.
     */
    fun save() {
        val key = SessionManager.decryptSecretKey()!!
        val keyHash = MessageDigest.getInstance("SHA-256", "SC").apply { update(key) }.digest()
        val ivHash = MessageDigest.getInstance("SHA-256", "SC").apply { update(keyHash) }.digest()
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ivHash.copyOf(16)))
        val encrypted = cipher.doFinal(Gson().toJson(this).toByteArray(Charsets.UTF_8))
        App.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("deeplink-operation", HexUtils.toBase64(encrypted))
            .commit()
    }
}
