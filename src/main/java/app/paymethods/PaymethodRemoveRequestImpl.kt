/*
 * Removes a stored card with a signed request in which the card id is AES-CBC encrypted under the
 * secret key and then Base64 encoded. The signature covers the region, the paymethod id and the
 * card id. The result holds the body's status, or the HTTP code when the response is unsuccessful.
 */
package app.paymethods

import signing.getSignature
import app.prefs.CryptoUtils
import app.prefs.CryptoUtils2
import app.prefs.HexUtils
import app.prefs.SessionStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData
import ru.cyvezo.transport.api.models.paymethod.PaymethodRemoveRequestBody

internal class PaymethodRemoveRequestImpl(val apiService: ApiService) : PaymethodRemoveRequest {
    override suspend fun execute(paymethodId: Int, cardId: String): ApiResponse<StatusResponseData> {
        val region = SessionStore.region
        // The parts are joined with no separators, so region R, id 12 and card "ab" are signed as
        // "R12ab".
        val path = "${region}${paymethodId}${cardId}"
        val sign = getSignature(path)
        // Both `!!` reads throw if the value is unset, so the cached value and the secret key must
        // be initialised before execute runs.
        val hash = CryptoUtils.cachedValue!!
        val cardIdBytes = CryptoUtils2.toBytes(cardId)
        val key = CryptoUtils.secretKey!!
        // The IV is the first 16 bytes of the key's SHA-256 digest
        val iv = ByteArray(16)
        val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
        messageDigest.update(key)
        System.arraycopy(messageDigest.digest(), 0, iv, 0, 16)
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        // The IV comes only from the key, so the same card id under the same key always gives the
        // same ciphertext.
        val cardIdHash = cipher.doFinal(cardIdBytes)
        val cardIdHashBase64 = HexUtils.toBase64(cardIdHash)
        val requestBody = PaymethodRemoveRequestBody(paymethodId, cardIdHashBase64)
        val responseEnvelope = apiService.removePaymethod(region, hash, sign, requestBody)
        if(responseEnvelope.isSuccessful) {
           // A successful response with an empty body throws here instead of producing a result.
           val response = responseEnvelope.body()!!
            return ApiResponse.result(response.status)
        }
        return ApiResponse.result(responseEnvelope.code())
    }
}
