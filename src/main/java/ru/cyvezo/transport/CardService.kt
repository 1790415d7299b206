/*
 * A bound service that hands callers its binder only after refreshing the region list. onBind
 * blocks on a region update and returns null unless the update reports success and leaves regions
 * in place. The companion helpers take the service as an argument and manage its secret-key state:
 * deriveSecretKey rebuilds the key from the stored "ctrl-magic" value, and resetSecretKey clears
 * it.
 */
package ru.cyvezo.transport

import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import dagger.hilt.android.AndroidEntryPoint
import app.prefs.CryptoUtils2
import app.prefs.SessionStore
import api.helpers.InfoHelper
import app.coroutines.CoroutineUtils
import repository.CardRepository
import repository.MapRepository
import repository.SessionApi
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.internal.Ref

@AndroidEntryPoint
class CardService : Hilt_CardService() {
    lateinit var cardRepository: InfoHelper
    lateinit var cardProvider: MapRepository
    lateinit var regionsList : List<RegionItem>

    lateinit var cardSettings: SessionApi
    lateinit var cardWorker : CardRepository
    lateinit var virtualCipurseWorker : VirtualCipurseCardWorker

    var isSecretKeyReady = false

    override fun onBind(intent: Intent): IBinder? {

        // A mutable box that UpdateRegionsCoroutine can write to. It starts false, so a coroutine
        // that never sets it refuses the bind.
        val updated = Ref.BooleanRef()

        if (SessionStore.userId == 0) {
            SessionStore.SessionManager.loadProfile()
        }

        // Blocks the calling thread until the region update finishes. regionsList is read only
        // after that, when updated.element is true.
        CoroutineUtils.runBlocking(UpdateRegionsCoroutine(this, updated))

        if (updated.element) {
            return if (regionsList.isNotEmpty()) {
                binder
            } else {
                null
            }
        }

        return null
    }

    /**
     * Created once with the service, so every successful bind returns this same binder.
     */
    val binder: CardServiceStub = CardServiceBinder()

    /** The binder handed to partner apps; CardServiceStub reaches the service through it. */
    inner class CardServiceBinder : CardServiceStub() {
        val service: CardService get() = this@CardService
    }

    companion object {
        /**
         * The stored magic is cleared only when no NewMainActivity, ScanActivity or
         * FastPayActivity is alive. isSecretKeyReady drops to false either way.
         */
        fun resetSecretKey(service: CardService) {
            try {
               try {
                   if (!App.AppState.isActivityAlive()) {
                       SessionStore.ctrlMagic = null
                   }
               } catch (e: Exception) {
                   Log.d(SessionStore.TAG, "Secret key encryption failed.", e)
               }
                service.isSecretKeyReady = false
            } catch (e: Exception) {
            }
        }

        /**
         * Returns the first region with the matching id. It gives null when there is no match or
         * when regionsList has not been initialized yet, since that exception is caught.
         */
        fun findRegionById(service: CardService, regionId: Int): RegionItem? {
            return try {
                service.regionsList.find { it.id == regionId }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Runs only when the PIN is secure and ctrlMagic is empty. The AES key is the SHA-256 hash
         * of the bytes after the first 22 characters, and the IV is the first 16 bytes of the
         * SHA-256 of that hash. The first 22 characters are Base64-decoded and decrypted. A value
         * of 22 characters or fewer, or any crypto failure, ends in the empty catch and leaves
         * isSecretKeyReady unchanged.
         */
        fun deriveSecretKey(service: CardService) {
            try {
                if (SessionStore.isPinSecure() && SessionStore.isCtrlMagicEmpty()) {
                    val p = App.AppState.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
                    val lC = p.getString("ctrl-magic", "")!!
                    // The first 22 characters hold the encrypted data, the rest is the key material
                    val pp = lC.take(22)
                    val kk = lC.takeLast(lC.length - 22)
                    if (kk.isEmpty() || pp.isEmpty()) {
                        throw Exception()
                    }
                    val gh = CryptoUtils2.decodeBase64(pp)
                    val gg = CryptoUtils2.toBytes(kk)
                    val keyDigest = MessageDigest.getInstance("SHA-256", "SC")
                    keyDigest.update(gg)
                    val c = keyDigest.digest()
                    val hhg = CryptoUtils2.toBytes(kk)
                    val ivSeedDigest = MessageDigest.getInstance("SHA-256", "SC")
                    ivSeedDigest.update(hhg)
                    val h = ivSeedDigest.digest()
                    val iv = ByteArray(16)
                    val ivDigest = MessageDigest.getInstance("SHA-256", "SC")
                    ivDigest.update(h)
                    val n = ivDigest.digest()
                    System.arraycopy(n, 0, iv, 0, iv.size)
                    val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
                    val s = SecretKeySpec(c, "AES")
                    cipher.init(Cipher.DECRYPT_MODE, s, IvParameterSpec(iv))
                    val sec = cipher.doFinal(gh)
                    SessionStore.saveCtrlMagic(sec)
                    service.isSecretKeyReady = true
                }
            } catch (e: Exception) {}
        }
    }
}
