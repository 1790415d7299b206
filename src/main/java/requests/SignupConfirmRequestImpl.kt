/*
 * Confirms a signup by sending the entered code, device details and an X25519 public key built
 * with lazysodium, then stores the user id the server assigns. A stored secret key is reused when
 * it can be decrypted and rebuilt into a keypair. Otherwise the session is cleared on failure and
 * a fresh keypair is generated. A fresh secret key is stored only after the server reports status
 * 0, so a rejected code leaves no new key behind. Results follow the login scheme: the server
 * status, the HTTP code, or -1.
 */
package requests

import android.content.Context
import android.os.Build
import app.util.AppHelpers
import app.prefs.DeviceInfo
import app.prefs.HexUtils
import app.prefs.SessionManager
import app.prefs.SharedSecretDeriver
import com.goterl.lazycode.lazysodium.utils.Key
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData
import ru.cyvezo.transport.api.models.session.SignupConfirmRequestBody
import ru.cyvezo.transport.utils.SettingsKeys

class SignupConfirmRequestImpl(
    private val apiService: ApiService,
    private val curve25519: SharedSecretDeriver
) : SignupConfirmRequest {
    override suspend fun execute(code: String): ApiResponse<StatusResponseData> {
        // This is a var because it is reset to false when the stored key cannot be rebuilt, which
        // makes a successful reply store the new key.
        var hasSecretKey = SessionManager.decryptSecretKey() != null
        val keyPair = if (hasSecretKey) {
            try {
                // Recomputes the public key from the stored secret by base-point scalar
                // multiplication, so the same keypair is sent on every confirmation.
                val restoredPublicKey = curve25519.sodium.cryptoScalarMultBase(
                    Key.fromBytes(SessionManager.decryptSecretKey()!!)
                ).asBytes
                Pair(restoredPublicKey, SessionManager.decryptSecretKey()!!)
            } catch (e: Exception) {
                hasSecretKey = false
                // A stored key that fails to load clears the session before a fresh keypair
                // replaces it.
                SessionManager.clearSession(true)
                curve25519.sodium.cryptoBoxKeypair().run {
                    Pair(publicKey.asBytes, secretKey.asBytes)
                }
            }
        } else {
            curve25519.sodium.cryptoBoxKeypair().run {
                Pair(publicKey.asBytes, secretKey.asBytes)
            }
        }
        val email = SessionManager.getEmail()
        // Only the public half is sent, base64-encoded.
        val clientPublicBytes = HexUtils.toBase64(keyPair.first)
        val appVersion = DeviceInfo.getAppVersionName()
        val deviceManufacturer = DeviceInfo.getDeviceManufacturer()
        val deviceModel = DeviceInfo.getDeviceModel()
        val osVersion = try {
            Build.VERSION.RELEASE ?: ""
        } catch (e: Exception) {
            ""
        }
        val deviceId = AppHelpers.appLanguage()
        val requestBody = SignupConfirmRequestBody(
            email = email,
            code = code,
            app = appVersion,
            vendor = deviceManufacturer,
            platform = 1,
            version = osVersion,
            model = deviceModel,
            language = deviceId,
            key = clientPublicBytes,
            store = 1
        )
        val response = apiService.confirmSignUp(SessionManager.region, requestBody)
        return if (response.isSuccessful) {
            val data = response.body()!!
            if (data.status == 0) {
                try {
                    // A reused key is already stored; only a newly generated one is saved, and
                    // only once the server has accepted the code.
                    if (!hasSecretKey) {
                        SessionManager.storeSecretKey(keyPair.second)
                    }
                    // A missing id throws and yields -1, after a new secret key may already have
                    // been stored.
                    val id = data.id!!
                    val regionalPrefsGroupName = SettingsKeys.getRegionalSettingsGroupName(SessionManager.regionGroup)
                    val sharedPreferences = App.getContext().getSharedPreferences(regionalPrefsGroupName, Context.MODE_PRIVATE)
                    val editor = sharedPreferences.edit()
                    // The id is persisted in the regional preferences and also set on
                    // SessionManager for the running process.
                    editor.putInt("id", id)
                    editor.commit()
                    SessionManager.userId = id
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
}
