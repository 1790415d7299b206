/*
 * Requests card options by sending AES-encrypted card parameters and reading back an encrypted
 * options object. Both public entry points funnel into executeInternal. It signs the concatenated
 * parameters, serializes them as CardRequestParam JSON and encrypts that with
 * CryptoUtils.secretKey. It then posts the result with the region, cached value and signature. A
 * status-0 reply is Base64-decoded, decrypted by CryptoUtils.helper and parsed into
 * CardOptionsItem. Other outcomes return the body status, the HTTP code, or -1 on a decoding
 * failure.
 */
package card.request

import app.prefs.decodeBase64
import app.prefs.toBase64
import app.prefs.Logging
import app.prefs.SessionStore
import app.prefs.CryptoUtils
import signing.getSignature
import com.google.gson.Gson
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardOptionsItem
import ru.cyvezo.transport.api.models.card.CardOptionsResponseData
import ru.cyvezo.transport.api.models.card.CardRequestParam
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class CardOptionsRequestImpl(
    private val apiService: ApiService
) : CardOptionsRequest {
    
    override suspend fun execute(
        cardNumber: ByteArray?,
        cardKey: ByteArray?,
        cardId: Int,
        cardRomKey: Int?,
        cardPin: Int?
    ): ApiResponse<CardOptionsResponseData> {
        return executeInternal(
            cardId = cardId,
            iccid = null,
            cardNumber = cardNumber,
            cardKey = cardKey,
            cardRomKey = cardRomKey,
            cardPin = cardPin
        )
    }
    
    /**
     * Passes card id 0 and no card bytes or ROM key, so only the ICCID and PIN reach the request.
     */
    override suspend fun executeByKey(
        iccid: String?,
        cardPin: Int?
    ): ApiResponse<CardOptionsResponseData> {
        return executeInternal(
            cardId = 0,
            iccid = iccid,
            cardNumber = null,
            cardKey = null,
            cardRomKey = null,
            cardPin = cardPin
        )
    }
    
    private suspend fun executeInternal(
        cardId: Int,
        iccid: String? = null,
        cardNumber: ByteArray? = null,
        cardKey: ByteArray? = null,
        cardRomKey: Int? = null,
        cardPin: Int? = null
    ): ApiResponse<CardOptionsResponseData> {
        // Null fields become empty strings, so the signed text is a plain concatenation. For
        // example, region "5", id 0, ICCID "89" and PIN 1234 sign "50891234". In this text the ROM
        // key and PIN come before the card key.
        val signature = getSignature(
            "${SessionStore.region}${cardId}${iccid ?: ""}${cardNumber?.toBase64() ?: ""}${cardRomKey ?: ""}${cardPin ?: ""}${cardKey?.toBase64() ?: ""}"
        )

        val gson = Gson()
        val order = CardRequestParam(
            cardId,
            iccid,
            cardNumber?.toBase64(),
            cardRomKey,
            cardPin,
            cardKey?.toBase64()
        )
        val orderData = gson.toJson(order).toString().toByteArray()
        // Throws if no secret key is set. The same key bytes feed both the IV digest and the AES
        // key.
        val key = CryptoUtils.secretKey!!
        // The IV is the first 16 bytes of the SHA-256 hash of the key
        val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
        messageDigest.update(key)
        val iv = ByteArray(16)
        System.arraycopy(messageDigest.digest(), 0, iv, 0, 16)
        // The digest and the cipher both come from the provider registered as "SC", and
        // getInstance throws if it is not installed.
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val encrypted: ByteArray = cipher.doFinal(orderData)
        val response = apiService.getCardOptions(
            SessionStore.region,
            encrypted.toBase64(),
            CryptoUtils.cachedValue!!,
            signature
        )
        return if (response.isSuccessful) {
            val body = response.body()!!

            if (body.status == 0) {
                try {
                    val options = String(CryptoUtils.helper.decrypt(body.options!!.decodeBase64()), Charsets.UTF_8)
                    ApiResponse.result(body.status, CardOptionsResponseData(gson.fromJson(options, CardOptionsItem::class.java)))
                } catch (e: Exception) {
                    Logging.logger.logStackTrace(javaClass.simpleName, e)
                    ApiResponse.result(-1)
                }

            } else {
                ApiResponse.result(body.status)
            }
        } else {
            ApiResponse.result(response.code())
        }

    }
}
