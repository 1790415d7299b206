package app.prefs

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import java.security.MessageDigest
import ru.cyvezo.transport.App

object DeviceInfo {

    fun sha256(array: ByteArray): ByteArray {
        return MessageDigest.getInstance("SHA-256", "SC").apply {
            update(array)
        }.digest()
    }

    /**
     * Возвращает версию приложения
     */
    fun getAppVersionName(): String {
        return try {
            App.context.packageManager.getPackageInfo(App.context.packageName, 0).versionName
                ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun isNfcEnabled(): Boolean {
        try {
            val nfcManager: NfcManager =
                App.context.getSystemService(Context.NFC_SERVICE) as NfcManager
            val nfcAdapter: NfcAdapter? = nfcManager.defaultAdapter
            if (nfcAdapter != null && nfcAdapter.isEnabled) {
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Возвращает MAC адрес wif-модуля устройства
     */
    @SuppressLint("HardwareIds")
    fun getWifiMacAddress(): String {
        return try {
            val manager = App.context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            manager.connectionInfo.macAddress ?: ""
        } catch (e: Exception){ "" }
    }

    /**
     * Возвращает модель устройства
     */
    fun getDeviceModel(): String {
        return try {
            android.os.Build.MODEL ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Возвращает производителя устройства
     */
    fun getDeviceManufacturer(): String {
        return try {
            android.os.Build.MANUFACTURER ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
