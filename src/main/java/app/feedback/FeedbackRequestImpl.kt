/*
 * Sends a user feedback message by one of two routes, chosen from session state. When no user id
 * is stored and the session manager reports an unregistered state, unauthorizedExecute posts the
 * message as plain JSON along with the city index and device id. Otherwise execute signs the
 * region, contact fields, message and a hex SHA-256 of the attachment. It then encrypts the JSON
 * message with AES/CBC under CryptoUtils.secretKey and posts the Base64 ciphertext with the cached
 * value and the signature. Both routes turn the HTTP and body status into an ApiResponse in the
 * same way.
 */
package app.feedback

import signing.getSignature
import androidx.activity.ActivityUtils
import app.prefs.CryptoUtils
import app.prefs.Logging
import app.prefs.SessionStore
import app.prefs.toBase64
import app.prefs.toHex
import com.google.gson.Gson
import java.security.MessageDigest
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.feedback.FeedbackMessageItem
import ru.cyvezo.transport.api.models.feedback.FeedbackRequestBody
import ru.cyvezo.transport.api.models.feedback.FeedbackResponseData

class FeedbackRequestImpl(
        private val apiService: ApiService
) : FeedbackRequest {

    override suspend fun execute(
            message: String,
            email: String?,
            name: String?,
            subject: String?,
            fileByteArray: ByteArray?
    ): ApiResponse<FeedbackResponseData> {
        val isRegister = SessionStore.SessionManager.hasUserId()

        // The unsigned route needs both conditions: a stored user id always sends the request down
        // the signed, encrypted route.
        return if (!isRegister && SessionStore.SessionManager.isUnregistered(false)) {
            val cityIndex = SessionStore.SessionManager.getCity()
            val deviceId = ActivityUtils.deviceId()
            unauthorizedExecute(cityIndex, deviceId, message, email, name, subject, fileByteArray)
        } else {
            val gson = Gson()

            // Starts as an empty string, so without a file the signed string gains nothing from
            // the attachment, while the other fields keep their positions.
            var attachment : String? = ""

            // Fields are joined with no separators, and a null optional field counts as empty.
            // Changing this order, or mapping null to anything else, changes the signature.
            val stringToHash = StringBuilder()
                    .append(SessionStore.region)
                    .append(name ?: "")
                    .append(subject ?: "")
                    .append(email ?: "")
                    .append(message)

            if (fileByteArray != null) {
                // The attachment is represented in the signature by its SHA-256 digest, not its
                // bytes: 32 digest bytes become 64 lowercase hex characters.
                val messageDigest: MessageDigest? =
                    MessageDigest.getInstance("SHA-256", "SC")
                messageDigest?.update(fileByteArray)
                val digest: ByteArray = messageDigest?.digest()!!
                val attachBytes: String =
                    digest.toHex().lowercase(Locale.getDefault())
                attachment = attachBytes
            }

            stringToHash.append(attachment)

            val signature = getSignature(stringToHash.toString())

            // The file travels inside the encrypted JSON as Base64, while the signature covers
            // only its hash.
            val fileEncodedBase64 = fileByteArray?.toBase64()
            // This local shadows the message parameter, so from here on message is the item. The
            // name argument goes into the number field.
            val message = FeedbackMessageItem(
                    text = message,
                    number = name,
                    subject = subject,
                    email = email,
                    photo = fileEncodedBase64
            )
            val js = gson.toJson(message)
            Logging.log("MESSAGE CLEAR", js, false)


            // The cipher plaintext is the UTF-8 bytes of the same JSON that was just logged.
            val someKey : ByteArray = gson.toJson(message).toString().toByteArray()

            // Throws if no key is stored. The key must be 16, 24 or 32 bytes long, or the cipher
            // init below fails.
            val secretKey: ByteArray = CryptoUtils.secretKey!!

            // The IV is the first 16 bytes of the SHA-256 digest of the key
            val messageDigest: MessageDigest? = MessageDigest.getInstance("SHA-256", "SC")
            messageDigest?.update(secretKey)
            val digest: ByteArray? = messageDigest?.digest()
            val iv: ByteArray? = ByteArray(16)
            // Only 16 of the 32 digest bytes are copied, matching the AES block size that CBC
            // requires for its IV.
            System.arraycopy(digest!!, 0, iv!!, 0, iv!!.size)

            val ivParameterSpec: IvParameterSpec? =
                IvParameterSpec(iv)
            val secretKeySpec: SecretKeySpec? =
                SecretKeySpec(secretKey, "AES")
            val cipher: Cipher? =
                Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
            cipher?.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec)

            val cfi: ByteArray? = cipher?.doFinal(someKey)

            // Despite its name, this holds the Base64 ciphertext that becomes the request body.
            val messageDigestResult: String? = cfi?.toBase64()

            Logging.log("MESSAGE ENC", messageDigestResult  as String, false)


            val body = FeedbackRequestBody(messageDigestResult!!)

            // The region, the cached value and the signature go out with the encrypted body. The
            // !! throws if no cached value is set.
            val response = apiService.submitUserFeedback(
                    SessionStore.region,
                    CryptoUtils.cachedValue!!,
                    signature, body)

            // An HTTP failure yields the raw HTTP code, such as 500. A successful response with
            // body status 0 yields the status plus the new id, which must be present. Any other
            // status is returned without data.
            if (response.isSuccessful) {
                val responseData = response.body()!!

                if (responseData.status == 0) {
                    ApiResponse.result(
                            responseData.status,
                            FeedbackResponseData(
                                    id = responseData.id!!
                            )
                    )
                } else {
                    ApiResponse.result(responseData.status)
                }
            } else {
                ApiResponse.result(response.raw().code)
            }
        }
    }

    /**
     * Builds the same message item as the signed route, but sends it with no signature or
     * encryption, identified only by the city index and the device id.
     */
    suspend fun unauthorizedExecute(
        cityIndex: Int,
        deviceId: String,
        message: String,
        email: String?,
        name: String?,
        subject: String?,
        fileByteArray: ByteArray?
    ): ApiResponse<FeedbackResponseData> {
        val gson = Gson()
        val fileEncodedBase64 = fileByteArray?.toBase64()
        val message = FeedbackMessageItem(
            text = message,
            number = name,
            subject = subject,
            email = email,
            photo = fileEncodedBase64
        )

        // Without a session the message is sent unencrypted
        val body = FeedbackRequestBody(gson.toJson(message).toString())

        val response = apiService.submitFeedback(
            SessionStore.region,
            cityIndex, deviceId,
            body
        )

        return if (response.isSuccessful) {
            val responseData = response.body()!!

            if (responseData.status == 0) {
                ApiResponse.result(
                    responseData.status,
                    FeedbackResponseData(
                        id = responseData.id!!
                    )
                )
            } else {
                ApiResponse.result(responseData.status)
            }
        } else {
            ApiResponse.result(response.raw().code)
        }
    }

}
