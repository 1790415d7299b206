/*
 * Requests a card key from the server. The raw data is sent AES/CBC-encrypted under
 * CryptoUtils.secretKey. A sector, when given, is encrypted the same way and selects getCardKeys;
 * without one, getCardKeysWithoutSector is used. The signature covers the region, the Base64 of
 * the plain data and the sector text. A status-0 reply holds an encrypted, Base64-encoded JSON
 * CardKeysItem. It is decrypted with CryptoUtils.helper and turned into a single CardKey.
 */
package card.request

import app.prefs.decodeBase64
import app.prefs.toBase64
import com.google.gson.Gson

import retrofit2.Response

import java.security.MessageDigest

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardKey
import ru.cyvezo.transport.api.models.card.CardKeysItem
import ru.cyvezo.transport.api.models.card.CardKeysResponse
import ru.cyvezo.transport.api.models.card.CardKeysResponseData

import app.prefs.CryptoUtils
import app.prefs.CryptoUtils2
import app.prefs.HexUtils
import app.prefs.Logging
import app.prefs.SessionStore
import signing.getSignature

class CardKeysRequestImpl(private val apiService: ApiService) : CardKeysRequest {

    override suspend fun fetchKeys(cardId: Int, data: ByteArray, sector: Int?): ApiResponse<CardKeysResponseData> {

        val dataEncoded = HexUtils.toBase64(data)

        // The signature uses the unencrypted data's Base64, not the ciphertext. A null sector adds
        // nothing, so region 5 with data encoding D and sector 3 signs "5" + D + "3".
        val sign = getSignature(SessionStore.region.toString() + dataEncoded + (sector ?: ""))

        // AES/CBC with the session key; the IV is the first 16 bytes of the key's SHA-256
        val sectorEncoded: String? = if (sector != null) {
            // The sector is encrypted as its decimal text, not as a binary integer.
            val sectorBytes = CryptoUtils2.toBytes(sector.toString())
            // secretKey must be set. Its length of 16, 24 or 32 bytes selects the AES key size,
            // and any other length makes cipher.init throw.
            val key = CryptoUtils.secretKey!!
            val iv = ByteArray(16)
            val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
            messageDigest.update(key)
            System.arraycopy(messageDigest.digest(), 0, iv, 0, 16)
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            HexUtils.toBase64(cipher.doFinal(sectorBytes))
        } else null

        // The same key and IV derivation is repeated for the data. PKCS7 padding pads the
        // ciphertext up to the next multiple of 16 bytes.
        val key = CryptoUtils.secretKey!!
        val iv = ByteArray(16)
        val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
        messageDigest.update(key)
        System.arraycopy(messageDigest.digest(), 0, iv, 0, 16)
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val dataEncrypted = HexUtils.toBase64(cipher.doFinal(data))

        val response: Response<*>

        if (sectorEncoded == null) {
            response = apiService.getCardKeysWithoutSector(
                SessionStore.region,
                cardId,
                dataEncrypted,
                CryptoUtils.cachedValue!!,
                sign
            )
        }
        else {
            response = apiService.getCardKeys(
                SessionStore.region,
                cardId,
                dataEncrypted,
                sectorEncoded,
                CryptoUtils.cachedValue!!,
                sign
            )
        }

        // An HTTP failure returns the raw HTTP status code, whichever endpoint was used.
        if (!response.isSuccessful) {
            return ApiResponse.result(response.code())
        }

        val responseBody = response.body()!! as CardKeysResponse

        if (responseBody.status == 0) {
            try {
                Logging.log("Cipurse", "KeyReq ok", false)
                // A null keys field, a failed decryption or malformed JSON all end in the catch
                // and return -1.
                val data: CardKeysItem = Gson().fromJson(
                    String(
                        CryptoUtils.helper.decrypt(CryptoUtils2.decodeBase64(responseBody.keys!!))
                    ),
                    CardKeysItem::class.java
                )

                // Only the key is Base64-decoded. The sector is kept exactly as the server
                // returned it.
                val keyItem1 = CardKey(CryptoUtils2.decodeBase64(data.key), data.sector)

                Logging.log("Cipurse", "KeyReq allok", false)
                return ApiResponse.result(
                    responseBody.status,
                    CardKeysResponseData(keyItem1)
                )
            } catch (e: Exception) {
                return ApiResponse.result(-1)
            }
        }
        else {
            // A nonzero server status is passed on with no key data.
            return ApiResponse.result(responseBody.status)
        }
    }
}
