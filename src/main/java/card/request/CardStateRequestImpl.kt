/*
 * Queries a card's state. Both entry points call executeInternal, which signs the card fields and
 * encrypts them as JSON with AES/CBC built inline from CryptoUtils.secretKey. It sends the
 * ciphertext, CryptoUtils.cachedValue and the signature to apiService.getCardState. On status 0
 * the encrypted state field is decrypted and parsed into a CardStateItem; other outcomes return a
 * status code only. SessionStore.region, secretKey and cachedValue must all be set before a call.
 */
package card.request

import signing.getSignature
import app.prefs.CryptoUtils
import app.prefs.Logging
import app.prefs.SessionStore
import app.prefs.decodeBase64
import app.prefs.toBase64
import app.prefs.toHex
import com.google.gson.Gson
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardRequestParam
import ru.cyvezo.transport.api.models.card.CardStateItem
import ru.cyvezo.transport.api.models.card.CardStateResponse
import ru.cyvezo.transport.api.models.card.CardStateResponseData

class CardStateRequestImpl(private val apiService: ApiService) : CardStateRequest {

    /**
     * backImage is required and frontImage optional; a null front image adds nothing to the
     * signature and is null in the JSON.
     */
    override suspend fun requestStateByImage(
        frontImage: ByteArray?,
        backImage: ByteArray,
        type: Int,
        expireMonth: Int?,
        expireYear: Int?
    ): ApiResponse<CardStateResponseData> {
        Logging.log("IMAGE", backImage.toHex(), false)
        return executeInternal(
            type,
            frontImage = frontImage,
            backImage = backImage,
            expireMonth = expireMonth,
            expireYear = expireYear
        )
    }

    override suspend fun requestStateByPan(
        pan: String,
        expireYear: Int?
    ): ApiResponse<CardStateResponseData> {
        // With type 0, no images and no expireMonth, the signature is region, 0, pan and
        // expireYear: region 77, pan 1234 and year 25 give 770123425.
        return executeInternal(type = 0, pan = pan, expireYear = expireYear)
    }

    private suspend fun executeInternal(
        type: Int,
        pan: String? = null,
        frontImage: ByteArray? = null,
        backImage: ByteArray? = null,
        expireMonth: Int? = null,
        expireYear: Int? = null
    ): ApiResponse<CardStateResponseData> {
        // Same field order as the purchase signature, but it stops after backImage; nulls become
        // empty strings and there are no separators.
        val hash = getSignature(
            "${SessionStore.region}$type${pan ?: ""}${if (frontImage != null) frontImage.toBase64() else ""}" +
                    "${expireMonth ?: ""}${expireYear ?: ""}${if (backImage != null) backImage.toBase64() else ""}"
        )
        val gson = Gson()
        val frontImageBase64 = if (frontImage != null) frontImage.toBase64() else null
        val backImageBase64 = if (backImage != null) backImage.toBase64() else null
        val cardRequestParam = CardRequestParam(type, pan, frontImageBase64, expireMonth, expireYear, backImageBase64)
        val cardRequestParamJson = gson.toJson(cardRequestParam).toString().toByteArray()

        // AES/CBC with the IV taken from the first 16 bytes of the key's SHA-256 digest
        val key = CryptoUtils.secretKey!!
        val iv = ByteArray(16)
        // SHA-256 yields 32 bytes, and only the first 16 are copied because a CBC IV must be one
        // 16-byte AES block.
        val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
        messageDigest.update(key)
        System.arraycopy(messageDigest.digest(), 0, iv, 0, 16)
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        // SecretKeySpec takes the key as given; AES needs 16, 24 or 32 bytes, and init throws for
        // any other length.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val encryptedCardRequestParam = cipher.doFinal(cardRequestParamJson).toBase64()

        // The encrypted parameters go as a separate argument, not wrapped in a body object as in
        // the purchase and status calls.
        val response = apiService.getCardState(
            SessionStore.region,
            encryptedCardRequestParam,
            CryptoUtils.cachedValue!!,
            hash
        )
        // A non-2xx reply returns the HTTP code, and a non-zero status returns that status. Any
        // failure decoding, decrypting or parsing the state field, including a null field, returns
        // -1.
        return if (response.isSuccessful) {
            val res = response.body()!!
            if (res.status == 0) {
                try {
                    val stateItemRaw = CryptoUtils.helper.decrypt(res.state!!.decodeBase64())
                    val stateItemJson = String(stateItemRaw, Charsets.UTF_8)
                    val stateItem = gson.fromJson(
                        stateItemJson,
                        CardStateItem::class.java
                    )

                    ApiResponse.result(res.status, data = CardStateResponseData(stateItem))
                } catch (th: Exception) {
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
