/*
 * Sends a card status update. pan and the optional cardId are signed and serialised to JSON, then
 * encrypted with the same inline AES/CBC scheme as the state request. They are posted to
 * apiService.updateCardStatus inside a CardStatusRequestBody. On status 0 the encrypted card field
 * is decrypted and parsed straight into CardStatusResponseData; other outcomes return a status
 * code only.
 */
package card.request

import signing.getSignature
import app.prefs.CryptoUtils
import app.prefs.Logging
import app.prefs.SessionStore
import app.prefs.decodeBase64
import app.prefs.toBase64
import com.google.gson.Gson
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardStatusRequestBody
import ru.cyvezo.transport.api.models.card.CardStatusRequestParam
import ru.cyvezo.transport.api.models.card.CardStatusResponse
import ru.cyvezo.transport.api.models.card.CardStatusResponseData

class CardStatusRequestImpl(private val apiService: ApiService) : CardStatusRequest {

    override suspend fun execute(pan: String, cardId: String?): ApiResponse<CardStatusResponseData> {
        // Signature input is region, pan and cardId with no separators, and a null cardId adds
        // nothing: region 77, pan 1234 and no id give 771234.
        val hash = getSignature(
            "${SessionStore.region}$pan${cardId ?: ""}"
        )

        val gson = Gson()
        val cardStatusRequestParam = CardStatusRequestParam(pan, cardId)
        Logging.log("HCE_CARD_WORKER", "DATA FOR STATUS: $cardStatusRequestParam", false)
        val cardStatusRequestParamJson = gson.toJson(cardStatusRequestParam).toString().toByteArray()

        // AES/CBC with the IV taken from the first 16 bytes of the key's SHA-256 digest
        val key = CryptoUtils.secretKey!!
        val iv = ByteArray(16)
        // Only the first 16 of the 32 digest bytes form the IV, one AES block.
        val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
        messageDigest.update(key)
        System.arraycopy(messageDigest.digest(), 0, iv, 0, 16)
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val encryptedCardStatusRequestParam = cipher.doFinal(
            cardStatusRequestParamJson).toBase64()

        val cardStatusRequestBody = CardStatusRequestBody(encryptedCardStatusRequestParam)

        // secretKey!! above and cachedValue!! here both throw before any request if either value
        // is unset.
        val response = apiService.updateCardStatus(
            SessionStore.region,
            CryptoUtils.cachedValue!!,
            hash,
            cardStatusRequestBody
        )
        // A non-2xx reply returns the HTTP code, a non-zero status returns that status, and status
        // 0 returns the decrypted card.
        return if (response.isSuccessful) {
            val res = response.body()!!
            if (res.status == 0) {
                try {
                    val cardItemRaw = CryptoUtils.helper.decrypt(res.card!!.decodeBase64())
                    val cardItemJson = String(cardItemRaw, Charsets.UTF_8)
                    Logging.log("HCE_CARD_WORKER", "DATA RESPONSE: $cardItemJson", false)

                    // The decrypted JSON is parsed directly into the response type, not wrapped as
                    // in the purchase and state calls.
                    val cardStatus = gson.fromJson(
                        cardItemJson,
                        CardStatusResponseData::class.java
                    )

                    ApiResponse.result(res.status, data = cardStatus)
                } catch (th: Exception) {
                    // A null card field, bad Base64, failed decryption or unparsable JSON all end
                    // here as status -1.
                    ApiResponse.result(-1)
                }
            } else {
                ApiResponse.result(res.status)
            }
        } else {
            ApiResponse.result(response.raw().code)
        }
    }
}
