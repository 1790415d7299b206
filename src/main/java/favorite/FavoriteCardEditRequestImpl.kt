/*
 * Updates an existing favorite card on the server. It builds the same signed, AES-encrypted card
 * JSON as the add request and sends it through ApiService.editFavoriteCard. It reads
 * SessionStore.region and CryptoUtils.secretKey and cachedValue, so those must be filled in first,
 * or the !! operators throw before anything is sent.
 */
package favorite

import signing.getSignature
import com.google.gson.Gson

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
import ru.cyvezo.transport.api.models.favorite.FavoriteCardEditRequestBody
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem

class FavoriteCardEditRequestImpl(private val apiService: ApiService) : FavoriteCardEditRequest {

    override suspend fun execute(
        cardId: String,
        position: Int?,
        cardName: String?
    ): ApiResponse<StatusResponseData> {

        // Region, id, name and position are concatenated with nulls as empty strings. Region 77,
        // card 5, name "Home" and position null give "775Home".
        val requestIdentifier = getSignature("${SessionStore.region}$cardId${cardName ?: ""}${position ?: ""}")

        // Gson omits null properties by default, so an edit that gives only a name sends JSON with
        // no position key.
        val json = Gson().toJson(FavoriteCardItem(cardId, cardName, position)).toString()
        val data = CryptoUtils2.toBytes(json)

        // AES/CBC, the IV is the first 16 bytes of the key's SHA-256 digest
        val key = CryptoUtils.secretKey!!
        // A missing "SC" provider makes getInstance throw NoSuchProviderException, which
        // propagates out of execute.
        val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
        messageDigest.update(key)
        val iv = ByteArray(16)
        // Only the first 16 of the 32 digest bytes are used, because an AES/CBC IV must be exactly
        // one 16-byte block.
        messageDigest.digest().copyInto(iv, 0, 0, 16)
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        // init rejects keys whose length is not 16, 24 or 32 bytes with InvalidKeyException.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        // With PKCS7 padding, the ciphertext is the payload length rounded up to the next multiple
        // of 16. A full block gains an extra one, so 15 bytes become 16 and 16 bytes become 32.
        val requestData:ByteArray = cipher.doFinal(data)

        val request = FavoriteCardEditRequestBody(card = HexUtils.toBase64(requestData))

        // The !! on cachedValue throws NullPointerException when no token has been cached.
        val response = apiService.editFavoriteCard(
            region = SessionStore.region,
            token = CryptoUtils.cachedValue!!,
            signature = requestIdentifier,
            body = request
        )

        // On success, the server's status from the body is returned, and a null body throws at the
        // !!. Otherwise the HTTP code is returned through the same result call.
        return if (response.isSuccessful) {
            val value = response.body()!!

            ApiResponse.result(value.status)
        } else {
            ApiResponse.result(response.code())
        }

    }
}
