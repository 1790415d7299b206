/*
 * Logs in to the API for the stored region, and takes one of two paths depending on whether a user
 * id is stored. The authenticated path derives a shared secret from the server's base64 public key
 * and the locally decrypted client private key. It publishes that secret with the returned token
 * in CryptoUtils, decrypts the feature set with it, and stores the features in the regional
 * preferences and FeatureFlags. It then reconciles the push-notification topic. The features-only
 * path sends id 0 and saves the features as returned. Both report the server status, the HTTP code
 * on transport failure, or -1 when processing a successful reply throws.
 */
package requests

import android.content.Context
import android.os.Build
import app.util.AppHelpers
import app.util.ScreenHelpers
import androidx.room.c_2
import app.prefs.AppSignature
import app.prefs.CryptoUtils
import app.prefs.CryptoUtils2
import app.prefs.DeviceInfo
import app.prefs.FeatureFlags
import app.prefs.HexUtils
import app.prefs.Logging
import app.prefs.MigrationHelper
import app.prefs.SessionManager
import app.prefs.SharedSecretDeriver
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData
import ru.cyvezo.transport.api.models.app.AppFeatures
import ru.cyvezo.transport.api.models.session.LoginMigration
import ru.cyvezo.transport.api.models.session.LoginRequestBody
import ru.cyvezo.transport.utils.SettingsKeys
import app.util.ViewModelDelegates

/**
 * Holds the API client and the deriver that turns the server public key and the client private key
 * into the session secret.
 */
class LoginRequestImpl(
    private val apiService: ApiService,
    private val curve25519: SharedSecretDeriver,
    private val migrationHelper: MigrationHelper
) : LoginRequest {

    /**
     * Returns the server status on success, the HTTP code when the call itself fails, or -1 when
     * decoding, decryption, parsing or storage after a successful reply throws.
     */
    override suspend fun execute(migration: LoginMigration?): ApiResponse<StatusResponseData> {
        val userId = SessionManager.userId
        val appVersion = DeviceInfo.getAppVersionName()
        val deviceManufacturer = DeviceInfo.getDeviceManufacturer()
        val deviceModel = DeviceInfo.getDeviceModel()
        // Falls back to an empty string if the OS release cannot be read, so the body always
        // carries a non-null version.
        val osVersion = try {
            Build.VERSION.RELEASE ?: ""
        } catch (e: Exception) {
            ""
        }
        val versionCode = ViewModelDelegates.getNfcSetting()
        val pushToken = SessionManager.getPushToken()
        val deviceId = AppHelpers.appLanguage()
        val signatureHash = AppSignature.computeSignatureHash()
        // map sends the stored city only when it is positive, so zero or negative values become 0;
        // for example, city -3 is sent as 0.
        val requestBody = LoginRequestBody(
            id                 = userId,
            app                = appVersion,
            vendor             = deviceManufacturer,
            platform           = 1,
            version            = osVersion,
            nfc                = versionCode,
            model              = deviceModel,
            language           = deviceId,
            notification       = pushToken,
            signature          = signatureHash,
            map                = if (SessionManager.getCity() > 0) SessionManager.getCity() else 0,
            migration          = migration,
            store              = 1
        )
        // Without a stored user id, the body built above is not sent; the features-only path
        // builds its own body with id 0.
        val hasId = SessionManager.hasUserId()
        if (!hasId) {
            return unauthorizedExecute(migration)
        }
        val response = apiService.login(SessionManager.region, requestBody)
        return if (response.isSuccessful) {
            // A missing body throws here, outside the -1 handler below, so the exception reaches
            // the caller.
            val data = response.body()!!
            // Status 0 means success; any other value is returned to the caller unchanged.
            if (data.status == 0) {
                try {
                    val parser = Gson()
                    // key and features are required on success; a null or undecodable value throws
                    // and yields -1.
                    val serverKey = CryptoUtils2.decodeBase64(data.key!!)
                    val clientPrivateKey = SessionManager.decryptSecretKey()!!
                    // The derived bytes serve both as the cached session secret and as the AES key
                    // for the features below.
                    val secretKey = curve25519.deriveSharedSecretHash(serverKey, clientPrivateKey)
                    // Publishes the secret and the server token in CryptoUtils before the features
                    // are decrypted.
                    secretKey.apply {
                        CryptoUtils.secretKey = this
                        CryptoUtils.cachedValue = data.token
                    }
                    val features = try {
                        val byteFeatures = CryptoUtils2.decodeBase64(data.features!!)
                        // AES-CBC with the IV taken from the first 16 bytes of SHA-256(secretKey)
                        val iv = ByteArray(16)
                        // Both the digest and the cipher are requested from the provider named
                        // "SC", which must be registered or getInstance throws.
                        val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
                        messageDigest.update(secretKey)
                        val digest = messageDigest.digest()
                        System.arraycopy(digest, 0, iv, 0, 16)
                        // The AES variant follows the secret's length (16, 24 or 32 bytes); any
                        // other length makes init throw.
                        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
                        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(secretKey, "AES"), IvParameterSpec(iv))
                        // The decrypted bytes are converted by HexUtils.bytesToString, and the
                        // result is parsed as JSON further down.
                        HexUtils.bytesToString(cipher.doFinal(byteFeatures))
                    } catch (e: Exception) {
                        // On any decryption failure the session is cleared, then the error is
                        // rethrown to the outer handler, which returns -1.
                        SessionManager.clearSession(true)
                        throw e
                    }
                    Logging.log("FEATURES", features, false)
                    // Caching the raw features text in the regional preferences is best effort: a
                    // failure here is ignored and login continues.
                    try {
                        val regionalSettingsGroupName =
                            SettingsKeys.getRegionalSettingsGroupName(SessionManager.regionGroup)
                        val editor = App.getContext()
                            .getSharedPreferences(regionalSettingsGroupName, Context.MODE_PRIVATE)
                            .edit()
                        editor.putString("features", features)
                        // commit writes synchronously, so the value is persisted before parsing
                        // continues.
                        editor.commit()
                    } catch (e: Exception) {
                    }
                    // Malformed JSON throws here and turns the whole login into -1, after the raw
                    // text has already been cached.
                    val appFeatures = parser.fromJson(features, AppFeatures::class.java)
                    FeatureFlags.saveFeatures(appFeatures)
                    // With pushNews on, the subscription changes only when the server topic
                    // differs from the stored one; with it off, only the stored topic is
                    // overwritten and no subscription call is made.
                    if (SessionManager.pushNews) {
                        // notification must be present on success; a null value throws and yields
                        // -1.
                        val notification = data.notification!!
                        val regionalSettingsGroupName =
                            SettingsKeys.getRegionalSettingsGroupName(SessionManager.regionGroup)
                        val topicNotification = App.getContext()
                            .getSharedPreferences(regionalSettingsGroupName, Context.MODE_PRIVATE)
                            .getString("topic-notification", "")!!
                        // The stored default is an empty string, so a non-empty server topic never
                        // matches it, and the first login with pushNews on subscribes.
                        if (!notification.contentEquals(topicNotification)) {
                            updateNotificationTopic(data.notification!!)
                        }
                    } else {
                        val regionalSettingsGroupName =
                            SettingsKeys.getRegionalSettingsGroupName(SessionManager.regionGroup)
                        val notification = data.notification!!
                        val editor = App.getContext()
                            .getSharedPreferences(regionalSettingsGroupName, Context.MODE_PRIVATE)
                            .edit()
                        editor.putString("topic-notification", notification)
                        editor.commit()
                    }
                    // status is 0 here, so success is reported as result(0).
                    ApiResponse.result(data.status)
                } catch (e: Exception) {
                    ApiResponse.result(-1)
                }
            } else {
                ApiResponse.result(data.status)
            }
        } else {
            ApiResponse.result(response.code())
        }
    }

    /**
     * Drops the previously stored topic, if any, then subscribes to the new one; this method
     * itself never writes the stored topic.
     */
    fun updateNotificationTopic(notificationTopic: String) {
        val regionalSettingsGroupName = SettingsKeys.getRegionalSettingsGroupName(SessionManager.regionGroup)
        val storedTopic = ScreenHelpers.preferenceString(regionalSettingsGroupName, 0, "topic-notification", "")
        // An empty or missing stored topic means there is no earlier subscription to drop.
        if (!storedTopic.isNullOrEmpty()) {
            val messaging = FirebaseMessaging.getInstance()
            // Re-reads the same key directly from SharedPreferences to get the topic to
            // unsubscribe from.
            val currentTopic = App.getContext()
                .getSharedPreferences(
                    SettingsKeys.getRegionalSettingsGroupName(SessionManager.regionGroup),
                    Context.MODE_PRIVATE
                )
                .getString("topic-notification", "")!!
            messaging.unsubscribeFromTopic(currentTopic)
        }
        // Firebase subscribes asynchronously; the listener built from the new topic runs on
        // completion, after this method has returned.
        FirebaseMessaging.getInstance().subscribeToTopic(notificationTopic).addOnCompleteListener(c_2(notificationTopic))
    }

    /**
     * Used when no user id is stored: no key exchange takes place, and the features in the reply
     * are saved without decryption.
     */
    suspend fun unauthorizedExecute(migration: LoginMigration?): ApiResponse<StatusResponseData> {
        val appVersion = DeviceInfo.getAppVersionName()
        val deviceManufacturer = DeviceInfo.getDeviceManufacturer()
        val deviceModel = DeviceInfo.getDeviceModel()
        val osVersion = try {
            Build.VERSION.RELEASE ?: ""
        } catch (e: Exception) {
            ""
        }
        val versionCode = ViewModelDelegates.getNfcSetting()
        val pushToken = SessionManager.getPushToken()
        val deviceId = AppHelpers.appLanguage()
        val signatureHash = AppSignature.computeSignatureHash()
        // Sends id 0 instead of the stored user id; map passes the city unfiltered, so a negative
        // city is sent as is, unlike on the authenticated path.
        val requestBody = LoginRequestBody(
            id                 = 0,
            app                = appVersion,
            vendor             = deviceManufacturer,
            platform           = 1,
            version            = osVersion,
            nfc                = versionCode,
            model              = deviceModel,
            language           = deviceId,
            notification       = pushToken,
            signature          = signatureHash,
            map                = SessionManager.getCity(),
            migration          = migration,
            store              = 1
        )
        // Calls the separate features endpoint for the current region.
        val response = apiService.loginForFeatures(SessionManager.region, requestBody)
        return if (response.isSuccessful) {
            val data = response.body()!!
            if (data.status == 0) {
                try {
                    Gson()
                    Logging.log("FEATURES", data.features.toString(), false)
                    // Null features throw here and yield -1; the log call above has already
                    // written the text "null".
                    FeatureFlags.saveFeatures(data.features!!)
                    ApiResponse.result(data.status)
                } catch (e: Exception) {
                    ApiResponse.result(-1)
                }
            } else {
                ApiResponse.result(data.status)
            }
        } else {
            // A non-2xx reply yields its HTTP code, for example result(503), sharing one value
            // space with server statuses.
            ApiResponse.result(response.code())
        }
    }
}
