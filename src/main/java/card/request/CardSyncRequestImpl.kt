/*
 * Sends a card's packed hash and counters to the server for synchronisation and unpacks the reply.
 * sync builds a signing string and a JSON packet from the same Base64 values. It encrypts the
 * packet with AES-CBC under CryptoUtils.secretKey and posts it through ApiService.syncCard with
 * the region, CryptoUtils.cachedValue and the signature. Only a successful reply with status 0
 * carries data: its update field is Base64-decoded, decrypted by CryptoUtils.helper and parsed
 * into a CardUpdateItem, while every other outcome returns just a code.
 */
package card.request

import app.prefs.toBase64
import signing.getSignature
import app.prefs.CryptoUtils
import app.prefs.HexUtils
import app.prefs.SessionStore
import app.prefs.decodeBase64
import com.google.gson.Gson
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardRequestParam
import ru.cyvezo.transport.api.models.card.CardSyncResponse
import ru.cyvezo.transport.api.models.card.CardSyncResponseData
import ru.cyvezo.transport.api.models.card.CardUpdateItem
import ru.cyvezo.transport.api.models.card.CardUpdateResponseItem

class CardSyncRequestImpl(private val api: ApiService) : CardSyncRequest {

    override suspend fun sync(
        packHashSuperKey: ByteArray,
        packCounters: ByteArray,
        keyVersion: Int?,
        hostId: Int?
    ): ApiResponse<CardSyncResponseData> {

        // The signed text joins region, the Base64 hash, key version, host id and the Base64
        // counters with no separators, and a null keyVersion or hostId adds nothing to it.
        val signData = StringBuilder()
            .append(SessionStore.region)
            .append(HexUtils.toBase64(packHashSuperKey))
            .append(keyVersion ?: "")
            .append(hostId ?: "")
            .append(HexUtils.toBase64(packCounters))
            .toString()

        val sign = getSignature(signData)

        val gson = Gson()
        val packet = gson.toJson(
            CardRequestParam(
                uid = HexUtils.toBase64(packHashSuperKey),
                image = HexUtils.toBase64(packCounters),
                type = keyVersion,
                sector = hostId
            )
        )
        val data = packet.toByteArray()

        // The IV is the first 16 bytes of the key's SHA-256 digest
        val key = CryptoUtils.secretKey!!
        // Only 16 of the 32 digest bytes are kept because CBC needs a 16-byte IV, so a given key
        // always produces the same IV.
        val iv = ByteArray(16)
        val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
        messageDigest.update(key)
        System.arraycopy(messageDigest.digest(), 0, iv, 0, 16)
        // PKCS7 padding rounds the JSON up to whole 16-byte blocks, so a 40-byte packet encrypts
        // to 48 bytes before Base64.
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val encrypted = HexUtils.toBase64(cipher.doFinal(data))

        // Both cachedValue and secretKey are read with !!, so they must be set before sync;
        // exceptions from them or from the cipher leave sync, since only the reply decoding sits
        // inside try.
        val params = CryptoUtils.cachedValue!!
        val response = api.syncCard(
            SessionStore.region,
            encrypted,
            params,
            sign
        )

        // An HTTP failure returns its HTTP code, such as 500; a 2xx reply whose body status is not
        // 0 returns that status.
        return if (response.isSuccessful) {
            val syncResponse = response.body()!!
            if (syncResponse.status == 0) {
                // Any failure while decoding, decrypting or parsing the update, including a null
                // update field, becomes result code -1.
                try {
                    val char = CardUpdateResponseItem::class.java

                    val json = CryptoUtils.helper.decrypt(
                        syncResponse.update!!.decodeBase64()
                    ).toString(Charsets.UTF_8)

                    // The decrypted JSON maps to CardUpdateResponseItem, whose Base64 image is
                    // decoded to bytes and stays null when absent.
                    val r = gson.fromJson(json, char)
                    ApiResponse.result(
                        syncResponse.status,
                        CardSyncResponseData(
                            CardUpdateItem(
                                r.type, r.number, r.id,
                                r.image?.decodeBase64()
                            )
                        )
                    )
                } catch (ee: Exception) {
                    ApiResponse.result(-1)
                }
            } else {
                ApiResponse.result(syncResponse.status)
            }
        } else {
            ApiResponse.result(response.code())
        }
    }
}
