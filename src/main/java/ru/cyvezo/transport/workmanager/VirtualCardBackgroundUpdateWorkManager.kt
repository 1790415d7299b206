/*
 * Runs as a background coroutine worker that, only when no activity is alive and a validated
 * internet connection exists, restores the user's session and refreshes their virtual cards. If no
 * login is held in memory it loads the profile and, for PIN-secured profiles, decrypts a stored
 * value into SessionStore, then asks cityExport to check the session before card sync. State is
 * shared through SessionStore, CryptoUtils fields, App.state and App.loadedCardIds. Every run ends
 * by recording the background-check timestamp and pushing widget updates, and it reports success
 * even when steps fail.
 */
package ru.cyvezo.transport.workmanager

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import api.helpers.SessionHelper
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.prefs.CryptoUtils
import app.prefs.CryptoUtils2
import app.prefs.FeatureFlags
import app.prefs.Logging as Logger
import app.prefs.SessionStore
import ru.cyvezo.transport.App
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.utils.Settings.SharedPrefs

class VirtualCardBackgroundUpdateWorkManager(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    /**
     * Must be assigned before doWork runs; an unassigned property throws inside the outer try,
     * which silently ends the run early.
     */
    lateinit var cityExport: WorkerProvider
    lateinit var updateRepository: SessionHelper

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Set only when this run had to load the profile itself, so the decrypted control value is
        // cleared at the end of the run.
        var clearCtrlMagic = false
        try {
            Logger.log("Status Background", "doWork: start", false)
            // While an activity is alive the whole refresh is skipped and only the warning check
            // and widget updates run.
            if (!App.state.isActivityAlive()) {
                var hasInternet = false
                try {
                    val cm = App.state.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                    // A missing active network yields null capabilities and thus false; both
                    // INTERNET and VALIDATED must be present, and any exception leaves the flag
                    // false.
                    hasInternet = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                } catch (ex: Exception) {
                    Logger.log("INTERNET CHECK", "EXCEPTION", false)
                }
                if (hasInternet) {
                    // Resetting both cached fields makes the null check before checkSession true,
                    // unless the profile loading in between fills them again.
                    CryptoUtils.cachedValue = null
                    CryptoUtils.secretKey = null
                    Logger.log("Status Background", "app not running", false)
                    var containsAuthorization = false
                    // Login counts as present only if all three hold; for example userId 0 or an
                    // empty email forces the profile load.
                    if (SessionStore.userId > 0 && SessionStore.secretKey != null && !SessionStore.email.isNullOrEmpty()) {
                        containsAuthorization = true
                    }
                    if (!containsAuthorization) {
                        Logger.log("Status Background", "AppAuthentication not present", false)
                        SessionStore.loadProfile()
                        // Profiles without a PIN skip decryption but still set clearCtrlMagic.
                        if (SessionStore.isPinSecure()) {
                            Logger.log("Status Background", "pin active", false)
                            // Both stored strings must be non-empty; otherwise the warning check
                            // runs and the throw skips the rest of the refresh, including the
                            // ctrlMagic reset.
                            if (!magicKey.isNullOrEmpty() && !pinKey.isNullOrEmpty()) {
                                val encryptedMagic = CryptoUtils2.decodeBase64(pinKey)
                                // AES key is SHA-256 of the magic bytes, IV is the first 16 bytes of the double hash
                                val key32ByteStoreMagic = CryptoUtils2.toBytes(magicKey)
                                val keySpecStoreMagic = MessageDigest.getInstance("SHA-256", "SC")
                                keySpecStoreMagic.update(key32ByteStoreMagic)
                                val magicHashKey32 = keySpecStoreMagic.digest()
                                val key32ByteStoreMagic2 = CryptoUtils2.toBytes(magicKey)
                                val magicMinor2 = MessageDigest.getInstance("SHA-256", "SC")
                                magicMinor2.update(key32ByteStoreMagic2)
                                // Same single SHA-256 as the AES key; it is hashed again below to
                                // derive the IV.
                                val magicMinor2HashKey32 = magicMinor2.digest()
                                val key16SpecStoreInitV = ByteArray(16)
                                val magicMinor2HashKey16 = MessageDigest.getInstance("SHA-256", "SC")
                                magicMinor2HashKey16.update(magicMinor2HashKey32)
                                val key16MagicMinor2HashKey16 = magicMinor2HashKey16.digest()
                                // Only the first 16 of the 32 digest bytes are used, matching the
                                // AES block size needed by CBC.
                                System.arraycopy(key16MagicMinor2HashKey16, 0, key16SpecStoreInitV, 0, 16)
                                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
                                // Mode 2 is decrypt; a wrong key normally surfaces as a padding
                                // failure in doFinal, caught by the outer handler.
                                cipher.init(2, SecretKeySpec(magicHashKey32, "AES"), IvParameterSpec(key16SpecStoreInitV))
                                val magicDecrypt = cipher.doFinal(encryptedMagic)
                                SessionStore.saveCtrlMagic(magicDecrypt)
                            } else {
                                Logger.log("Status Background", "bad 1", false)
                                checkBackgroundWarning()
                                throw Exception()
                            }
                        }
                        clearCtrlMagic = true
                    }
                    // checkSession is called only when either cached value is still missing.
                    if (CryptoUtils.cachedValue == null || CryptoUtils.secretKey == null) {
                        Logger.log("Status Background", "login", false)
                        cityExport.cardWorker.checkSession()
                    }
                    if (SessionStore.hasUserId()) {
                        if (FeatureFlags.hasNfcMode2()) {
                            Logger.log("Status Background", "isRegistered and HCE enable", false)
                            try {
                                val group = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
                                val prefs = App.state.getContext().getSharedPreferences(group, Context.MODE_PRIVATE)
                                var localCheck = prefs.getBoolean("virtual-card-user-local-check", false)
                                // The card check runs when the regional flag is false or absent;
                                // its failures are ignored.
                                var reload = !localCheck
                                if (reload) {
                                    cityExport.apiWorker.getCardManager().checkLocalUserCards()
                                }
                            } catch (e: Exception) {
                            }
                            try {
                                Logger.log("Status Background", "get cards", false)
                                // Each card id is marked loaded before syncing; if listing fails
                                // nothing is marked or removed.
                                val userCardIds = cityExport.virtualCardWorker.getUserCardsList()
                                for (userCardId in userCardIds) {
                                    App.state.markCardLoaded(userCardId)
                                }
                                try {
                                    Logger.log("Status Background", "check cards", false)
                                    // A sync failure is swallowed so the ids below are still
                                    // removed.
                                    cityExport.apiWorker.getCardManager().syncCards(userCardIds.toList())
                                } catch (e: Exception) {
                                }
                                for (userCardId in userCardIds) {
                                    // Removal is done under the App.state lock, one id at a time.
                                    synchronized(App.state) {
                                        try {
                                            App.loadedCardIds.remove(userCardId)
                                        } catch (e: Exception) {
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
            }

            // Cleared only on the normal path; the throw at the missing-key branch bypasses this.
            if (clearCtrlMagic) {
                SessionStore.ctrlMagic = null
            }

            checkBackgroundWarning()
        } catch (e: Exception) {
        }
        try {
            // Runs on every path, including after failures in the main block.
            App.state.sendWidgetUpdates()
        } catch (e: Exception) {
        }
        Result.success()
    }

    /**
     * Read once when the worker is constructed; a missing or non-String entry, or any lookup
     * failure, gives null.
     */
    val magicKey: String? = try {
        var magicObject = SharedPrefs.store["magic"]
        magicObject as? String
    } catch (e: java.lang.Exception) {
        null
    }
    val pinKey: String? = try {
        var magicObject = SharedPrefs.store["pk"]
        magicObject as? String
    } catch (e: java.lang.Exception) {
        null
    }

    /**
     * Records the current time and flags a warning when the gap since the previous run is at least
     * 150 minutes; for example a previous run at 10:00 and this one at 12:40 gives 160 minutes, so
     * the flag becomes true.
     */
    private fun checkBackgroundWarning() {
        try {
            var lastCheck = Settings.getLong("settings", "virtual-card-last-background-check")
            var currentTime = System.currentTimeMillis()
            Settings.putLong("settings", "virtual-card-last-background-check", System.currentTimeMillis())
            // A stored value of 0 means no earlier run, so the flag is cleared.
            if (lastCheck > 0L) {
                // Taking the absolute value means a clock set backwards still yields a positive
                // gap.
                var timeInterval = Math.abs(currentTime - lastCheck)
                var showWarning = timeInterval >= TimeUnit.MINUTES.toMillis(150)
                Settings.putBoolean("settings", "virtual-card-background-warning-required", showWarning)
            } else {
                Settings.putBoolean("settings", "virtual-card-background-warning-required", false)
            }
        } catch (e: Exception) {
        }
    }
}
