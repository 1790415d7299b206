package androidx.activity

import android.annotation.SuppressLint
import android.provider.Settings
import ru.cyvezo.transport.App
import app.util.AppHelpers

/**
 * Helpers the callers reach as ActivityUtils; the language ones are the slots the server reads as
 * {language} (see AppHelpers.appLanguage()).
 */
object ActivityUtils {

    /** Cleared by SessionStore.clearSession(). */
    var firstLaunch = true

    /**
     * Device-bound bytes (the app's ANDROID_ID) under which the stored secret key is wrapped; the
     * same on every start on this device.
     */
    @SuppressLint("HardwareIds")
    fun keyMaterial(): ByteArray {
        val id = Settings.Secure.getString(App.getContext().contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        return id.toByteArray()
    }

    fun getLanguage(): String = AppHelpers.appLanguage()

    fun deviceId(): String = AppHelpers.appLanguage()

    fun getToken(): String = AppHelpers.appLanguage()

    fun mapDataKey(): String = AppHelpers.appLanguage()

    fun getUserKey(): String = AppHelpers.appLanguage()

    fun dpToPx(dp: Int): Int = AppHelpers.dp(dp)
}
