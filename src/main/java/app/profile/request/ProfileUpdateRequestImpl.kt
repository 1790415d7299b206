/*
 * Writes one profile field: a random nonce is signed with region and field name and packed with
 * the value into JSON, which is AES-CBC encrypted with CryptoUtils' secret key and sent
 * Base64-encoded. The reply's body status, or the HTTP code on failure, becomes the result.
 * CryptoUtils.secretKey and cachedValue must be set first, or the non-null assertions throw.
 */
package app.profile.request

import signing.getSignature
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import app.prefs.toBase64
import com.google.gson.Gson
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData
import ru.cyvezo.transport.api.models.profile.ProfileFieldValue
import ru.cyvezo.transport.api.models.profile.ProfileFieldValueNewEmailItem
import ru.cyvezo.transport.api.models.profile.ProfileFields
import ru.cyvezo.transport.api.models.profile.ProfileUpdateRequestBody

internal class ProfileUpdateRequestImpl<T>(private val apiService: ApiService) : FieldUpdateRequest<T> {

    override suspend fun execute(
        fieldName: String,
        value: T,
        email: String?,
    ): ApiResponse<StatusResponseData> {
        // The nonce is a SHA-256 digest, written as 64 lowercase hex characters, of a string
        // derived from a random number.
        val nonce = MessageDigest.getInstance("SHA-256", "SC").digest(
            SecureRandom().nextInt(Int.MAX_VALUE).toString().hashCode().and(0x7fffffff).toString()
                .toByteArray()
        ).joinToString("") { "%02x".format(it) }
        val hash = StringBuilder().apply {
            append(SessionStore.region).append(fieldName).append(nonce)
        }.toString().let(::getSignature)

        val value = when (fieldName) {
            // For the email address field, value and email are bundled into one item; other fields
            // carry the value directly.
            ProfileFields.EMAIL_ADDRESS -> ProfileFieldValue(ProfileFieldValueNewEmailItem(value, email), nonce)
            else -> ProfileFieldValue(value, nonce)
        }

        val updateContent = Gson().toJson(value).toString().toByteArray()

        val key = CryptoUtils.secretKey!!
        // The IV is the first 16 bytes of the key's SHA-256 digest
        val iv = ByteArray(16)
        System.arraycopy(MessageDigest.getInstance("SHA-256", "SC").digest(key), 0, iv, 0, 16)
        // PKCS7 padding rounds the JSON up to a multiple of 16 bytes, so 20 bytes encrypt to 32.
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        // AES init fails unless the key is 16, 24 or 32 bytes long.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val encryptedValue = cipher.doFinal(updateContent).toBase64()

        val response = apiService.updateProfileField(
            SessionStore.region,
            fieldName,
            CryptoUtils.cachedValue!!,
            hash,
            ProfileUpdateRequestBody(encryptedValue)
        )
        return if (response.isSuccessful) {
            ApiResponse.result(response.body()!!.status)
        } else {
            ApiResponse.result(response.code())
        }
    }
}
