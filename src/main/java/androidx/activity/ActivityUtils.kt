package androidx.activity

import android.annotation.SuppressLint
import android.provider.Settings
import ru.cyvezo.transport.App

/**
 * Helpers the callers reach as ActivityUtils; the language ones are the slots the server reads as
 * {language} (see j_2.m()).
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

    fun getLanguage(): String = j_2.m()

    fun deviceId(): String = j_2.m()

    fun getToken(): String = j_2.m()

    fun mapDataKey(): String = j_2.m()

    fun getUserKey(): String = j_2.m()

    fun dpToPx(dp: Int): Int = j_2.l(dp)
}
