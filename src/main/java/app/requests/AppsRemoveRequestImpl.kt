/*
 * Removes an app by sending its id AES-encrypted and base64-encoded, with appOrder sent
 * unencrypted. The request is signed and sends SessionStore.region and CryptoUtils.cachedValue.
 * The cipher uses CryptoUtils.secretKey, with an IV taken from that key's own digest. Each call
 * therefore gives the same ciphertext for the same id.
 */
package app.requests

import signing.getSignature
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import app.prefs.toBase64
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData
import ru.cyvezo.transport.api.models.app.AppRemoveRequestBody
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AppsRemoveRequestImpl(private val apiService: ApiService) : AppsRemoveRequest {
    override suspend fun execute(appId: Int, appOrder: Int?): ApiResponse<StatusResponseData> {
        // The signed text joins region, appId and appOrder. A null appOrder adds nothing, so
        // region "7" with appId 12 signs "712".
        val t = getSignature("" + SessionStore.region + appId + (appOrder ?: ""))
        val data = appId.toString().toByteArray()
        val key = CryptoUtils.secretKey!!
        // IV is the first 16 bytes of the key's SHA-256 digest
        val iv = ByteArray(16)
        // If no security provider named "SC" is registered, getInstance throws and the request is
        // never sent.
        val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
        messageDigest.update(key)
        System.arraycopy(messageDigest.digest(), 0, iv, 0, 16)
        // The key length must be a valid AES size, or init throws.
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val enc = cipher.doFinal(data)
        val id = enc.toBase64()
        val response = apiService.removeApp(SessionStore.region, CryptoUtils.cachedValue!!, t, AppRemoveRequestBody(id, appOrder))
        // There is no try block here, unlike the list request, so cipher or network exceptions
        // reach the caller.
        return if (response.isSuccessful) {
            ApiResponse.result(response.body()!!.status)
        } else {
            ApiResponse.result(response.code())
        }
    }
}
