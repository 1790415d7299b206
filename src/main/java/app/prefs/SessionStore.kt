/*
 * Keeps the signed-in session in process-wide fields and mirrors each change into
 * SharedPreferences, split between the shared "settings" store and a per-region store named from
 * regionGroup. The init block or loadSettings fills the shared values first. loadProfile then
 * reads the account fields from the regional store, so regionGroup must be set before it runs. The
 * app key is stored encrypted under keys derived from ActivityUtils.keyMaterial(), and with pin
 * security on it carries a second layer keyed from ctrlMagic. setPinSecure moves the key between
 * these forms, and clearSession removes the account.
 */
package app.prefs

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.activity.ActivityUtils
import androidx.core.content.edit
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import app.util.ViewModelDelegates
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys

typealias SessionManager = SessionStore

object SessionStore {

    @JvmField
    var userId = 0
    /**
     * Encoded ciphertext of the app key, as storeSecretKey writes it and decryptSecretKey decodes
     * it. It starts as "" and clearSession sets it to null; isUnregistered treats both the same.
     */
    @JvmField
    var secretKey: String? =""
    @JvmField
    var email: String? = null
    @JvmField
    var region: Int = 0
    @JvmField
    var city: Int = 0
    @JvmField
    var firstName: String? = null
    @JvmField
    var lastName: String? = null
    var emailNotification: Boolean = true
    var emailNews: Boolean = true
    var pushNews: Boolean = true
    @JvmField
    var pushToken: String? = ""
    /**
     * The setter is renamed on the JVM because its default name, setPinSecure(boolean), would
     * collide with the setPinSecure(Boolean) function below, which persists the flag and
     * re-encrypts the key. Assigning the property changes only memory.
     */
    @set:JvmName("setPinSecureValue") var pinSecure: Boolean = false
    /**
     * Region groups that hasAnyAccount and clearSession scan for stored ids. It starts empty, and
     * while it is empty both loops find nothing, so clearSession always takes its wipe branch.
     */
    var regionIds: List<Int> = emptyList()
    /**
     * Renamed for the same reason as pinSecure: the setUnregisteredMode function below also writes
     * the flag to storage.
     */
    @set:JvmName("setUnregisteredModeValue") var unregisteredMode: Boolean = false
    @JvmField
    var regionGroup: Int = 0
    var firstLaunch: Boolean = true
    /**
     * Unpadded Base64 ciphertext assigned by saveCtrlMagic. decryptSecretKey and setPinSecure
     * decode it behind !!, so it must be set before pin security is used.
     */
    var ctrlMagic: String? = null

    /**
     * The session functions used to sit in a nested SessionManager object; callers reach the
     * same state under SessionStore, SessionStore.session and SessionStore.SessionManager.
     */
    val session: SessionStore get() = this

    val SessionManager: SessionStore get() = this

    /**
     * Runs when the object is first used and loads only values from the shared "settings" store.
     * The profile fields keep their defaults until loadProfile runs. The biometric-secure value
     * read last is not assigned to anything.
     */
    init {
        firstLaunch = Settings.SharedPrefs.getBoolean("settings", "first-launch", true)
        pinSecure = Settings.SharedPrefs.getBoolean("settings", "pin-secure", false)
        region = Settings.SharedPrefs.getInt(0, "settings", "region")
        secretKey = Settings.SharedPrefs.getString("settings", "key")
        regionGroup = Settings.SharedPrefs.getInt(0, "settings", "region-group")
        Settings.SharedPrefs.getBoolean("settings", "biometric-secure", false)
    }

    /**
     * Computed on each access and yields "SessionStore".
     */
    val TAG: String get() = SessionStore::class.java.simpleName


        // Возвращает расшифрованный ключ шифрования
        fun decryptSecretKey(): ByteArray? {
            // Picks the decryption path from the in-memory pinSecure, so that flag must match how
            // storeSecretKey last wrote secretKey; setPinSecure flips it only after re-storing the
            // key. Any exception, including a null secretKey or ctrlMagic reaching !!, is logged
            // and gives null.
            try {
                    //pin-secure правда
                    if (pinSecure) {
                        // ключ зашифрован дважды: ключом keyMaterial() и ключом из ctrl-magic
                        val outerLayer = ColorUtils.aesDecrypt(
                            CryptoUtils2.decodeBase64(secretKey!!),
                            DeviceInfo.sha256(ActivityUtils.keyMaterial()),
                            ViewModelDelegates.sha256Truncated(DeviceInfo.sha256(ActivityUtils.keyMaterial())),
                            true
                        )
                        // ctrlMagic is decrypted under keys built from App.magicKey, and the
                        // result is hashed with DeviceInfo.sha256 to form the inner key.
                        // setPinSecure builds the same key when it adds this layer.
                        val ctrlKey = DeviceInfo.sha256(
                            ColorUtils.aesDecrypt(
                                CryptoUtils2.decodeBase64(ctrlMagic!!),
                                DeviceInfo.sha256(CryptoUtils2.toBytes(App.magicKey)),
                                ViewModelDelegates.sha256Truncated(DeviceInfo.sha256(CryptoUtils2.toBytes(App.magicKey))),
                                true
                            )
                        )
                      // The inner layer uses ctrlKey as key and
                      // ViewModelDelegates.sha256Truncated(ctrlKey) as IV, the same arguments
                      // setPinSecure passes to ColorUtils.aesEncrypt.
                      return  ColorUtils.aesDecrypt(
                            outerLayer,
                            ctrlKey,
                            ViewModelDelegates.sha256Truncated(ctrlKey),
                            true
                        )
                        //pin-secure неправда
                    }else{
                        // ключ зашифрован только ключом keyMaterial()
                        val rawKey = CryptoUtils2.decodeBase64(secretKey!!)
                        // The key is the SHA-256 digest of keyMaterial(), which is 32 bytes and so
                        // selects AES-256. If no provider named "SC" is registered, getInstance
                        // throws and the method returns null.
                        val keyDigest = MessageDigest.getInstance("SHA-256", "SC")
                        keyDigest.update(ActivityUtils.keyMaterial())
                        val aesKey = keyDigest.digest()
                        // The IV hashes keyMaterial() again, hashes that digest a second time and
                        // keeps the first 16 bytes, one AES block: IV = first 16 bytes of
                        // SHA-256(SHA-256(keyMaterial())). storeSecretKey derives its IV the same
                        // way, and the two derivations must stay in step.
                        val ivSource = MessageDigest.getInstance("SHA-256", "SC")
                        ivSource.update(ActivityUtils.keyMaterial())
                        val ivHash = ivSource.digest()
                        val iv = ByteArray(16)
                        val ivDigest = MessageDigest.getInstance("SHA-256", "SC")
                        ivDigest.update(ivHash)
                        System.arraycopy(ivDigest.digest(), 0, iv, 0, 16)
                        val aes: Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
                        aes.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), IvParameterSpec(iv))
                        // PKCS7 padding is stripped here. A wrong key or IV typically fails the
                        // padding check, which throws and lands in the catch.
                        return aes.doFinal(rawKey)
                    }
            } catch (e: Exception) {
                Logging.logger.log(
                    TAG,
                    "Secret key decryption failed!.",
                    false
                )
                return null
            }

        }

        fun loadProfile() {
            // Every regional read uses the current regionGroup, so after switching regionGroup
            // this loads that group's account. 0 is passed as the default for id, and hasUserId
            // treats 0 as no account.
            userId = Settings.SharedPrefs.getInt(
                0, SettingsKeys.getRegionalSettingsGroupName(regionGroup), "id"
            )
            firstLaunch = Settings.SharedPrefs.getBoolean("settings", "first-launch", true)
            email = Settings.SharedPrefs.getString(
                SettingsKeys.getRegionalSettingsGroupName(regionGroup),
                "email"
            )
            city = Settings.SharedPrefs.getInt(
                0,
                SettingsKeys.getRegionalSettingsGroupName(regionGroup),
                "city"
            )
            firstName = Settings.SharedPrefs.getString(
                SettingsKeys.getRegionalSettingsGroupName(regionGroup),
                "first_name"
            )
            lastName = Settings.SharedPrefs.getString(
                SettingsKeys.getRegionalSettingsGroupName(regionGroup),
                "last_name"
            )
            // The three notification and news flags default to true when absent. The first two
            // match the in-memory values clearSession resets them to.
            emailNotification = Settings.SharedPrefs.getBoolean(
                SettingsKeys.getRegionalSettingsGroupName(regionGroup),
                "prf-email-notification",
                true
            )
            emailNews = Settings.SharedPrefs.getBoolean(
                SettingsKeys.getRegionalSettingsGroupName(regionGroup),
                "prf-email-news",
                true
            )
            pushNews = Settings.SharedPrefs.getBoolean(
                SettingsKeys.getRegionalSettingsGroupName(regionGroup),
                "prf-push-news",
                true
            )
            // unregistered-mode lives in the shared store rather than the regional one, so it
            // applies whichever region group is current.
            unregisteredMode = Settings.SharedPrefs.getBoolean(
                "settings",
                "unregistered-mode",
                false
            )
        }

        /**
         * Encrypts byte under a key and IV derived from App.magicKey. They are derived the same
         * way as in storeSecretKey, but from the UTF-8 bytes of App.magicKey instead of
         * keyMaterial().
         */
        fun saveCtrlMagic(byte: ByteArray) {
            try {
                val magic= CryptoUtils2.toBytes(App.magicKey)
                val keyDigest = MessageDigest.getInstance("SHA-256", "SC")
                keyDigest.update(magic)
                val aesKey = keyDigest.digest()
                val ivSource = MessageDigest.getInstance("SHA-256", "SC")
                ivSource.update(CryptoUtils2.toBytes(App.magicKey))
                val ivHash = ivSource.digest()
                val iv = ByteArray(16)
                val ivDigest = MessageDigest.getInstance("SHA-256", "SC")
                ivDigest.update(ivHash)
                System.arraycopy(ivDigest.digest(), 0, iv, 0, 16)
                val aes: Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
                aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), IvParameterSpec(iv))
                // PKCS7 pads to a whole 16-byte block and always adds at least one byte: inputs of
                // 0 to 15 bytes give 16 bytes, and a 16-byte input gives 32.
                val cipher = aes.doFinal(byte)
               // The in-memory ctrlMagic holds only the Base64 ciphertext, unpadded: 22 characters
               // for the 16-byte cipher of a PIN hash, the length CardService splits the stored
               // string at. The stored string below has App.magicKey appended, so the persisted
               // and in-memory values differ.
               ctrlMagic= Base64.encodeToString(cipher, Base64.NO_WRAP or Base64.NO_PADDING)
                    // Nothing in SessionStore reads "ctrl-magic" back into ctrlMagic. With commit
                    // = true the write finishes before the call returns.
                    val newCtrlMagic = ctrlMagic + App.magicKey
                    App.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit(commit = true) {
                        putString("ctrl-magic", newCtrlMagic)
                    }

            } catch (e: Exception) {
                Log.d(TAG, "Secret key encryption failed.", e)
            }
        }

        fun loadSettings() {

            // Reads the same three values as the init block, but straight from SharedPreferences;
            // a missing key gives "", 0 or false. On an exception the method returns, and fields
            // assigned before the failure keep their new values.
            try {
                //из хранилища настроек получаем значения ключа шифрования, идентификатор региона регистрации, флажок pin-кода
                secretKey = App.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("key","")
                regionGroup = App.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("region-group",0)
                pinSecure = App.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("pin-secure",false)
                App.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("biometric-secure", false)

            }catch (e :Exception){
                return
            }

        }

        /**
         * Overwrites both secretKey and the stored "key" with the encryption of key, using the
         * derivation that decryptSecretKey's non-pin path reverses. It never looks at pinSecure,
         * so when pin security is on the caller must pass bytes that are already wrapped.
         */
        fun storeSecretKey(key: ByteArray) {
            try {

                val rawKey = ActivityUtils.keyMaterial()
                val keyDigest = MessageDigest.getInstance("SHA-256", "SC")
                keyDigest.update(rawKey)
                val aesKey = keyDigest.digest()
                val ivSource = MessageDigest.getInstance("SHA-256", "SC")
                ivSource.update(ActivityUtils.keyMaterial())
                val ivHash = ivSource.digest()
                val iv = ByteArray(16)
                val ivDigest = MessageDigest.getInstance("SHA-256", "SC")
                ivDigest.update(ivHash)
                System.arraycopy(ivDigest.digest(), 0, iv, 0, 16)
                val aes: Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
                aes.init(
                    Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"),
                    IvParameterSpec(iv)
                )
                // Example: a 32-byte key gains a full block of padding and encrypts to 48 bytes.
                val cipher = aes.doFinal(key)
                SessionStore.secretKey = HexUtils.toBase64(cipher)

                // The write is synchronous. A failure before encryption finishes leaves both the
                // field and the stored value unchanged.
                App.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit(commit = true) {
                    putString("key", SessionStore.secretKey)
                }
            } catch (e: Exception) {
                Log.d(TAG, "Secret key encryption failed.", e)
            }
        }

            /**
             * Does nothing when the city is unchanged. Otherwise it stores the city in the current
             * region's store, updates memory, and sets CryptoUtils.cachedValue and
             * CryptoUtils.secretKey to null.
             */
            fun setCity(city: Int) {
                Logging.logger.log(
                    "SET MAP",
                    "MAP = $city", false
                )
                if (SessionStore.city != city) {
                    App.context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(
                        SessionStore.regionGroup),Context.MODE_PRIVATE).edit(commit = true) { putInt("city", city) }
                    SessionStore.city = city
                    CryptoUtils.cachedValue = null
                    CryptoUtils.secretKey = null
                }
            }

            /**
             * Writes to the store of the current regionGroup, so regionGroup must be switched
             * first to save for another region.
             */
            fun setEmail(email: String) {
                App.context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(
                    SessionStore.regionGroup),Context.MODE_PRIVATE).edit(commit = true) { putString("email", email) }
                SessionStore.email = email
            }

            /**
             * A null name is stored as "" but kept as null in memory; getFirstName and getLastName
             * return "" in both cases.
             */
            fun setFirstName(firstName: String?) {
                App.context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(
                    SessionStore.regionGroup),Context.MODE_PRIVATE).edit(commit = true) { putString("first_name", firstName ?: "") }
                SessionStore.firstName = firstName
            }

            fun setLastName(lastName: String?) {
                App.context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(
                    SessionStore.regionGroup),Context.MODE_PRIVATE).edit(commit = true) { putString("last_name", lastName ?: "") }
                SessionStore.lastName = lastName
            }

            /**
             * Only 0 turns the flag off; null and every other value turn it on. Example: 0 gives
             * false, while 1, 2 or null give true.
             */
            fun setEmailNotification(state: Int?) {
                App.context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(
                    SessionStore.regionGroup),Context.MODE_PRIVATE).edit(commit = true){
                    this.putBoolean("prf-email-notification", state == null || state != 0)
                }
                SessionStore.emailNotification = (state == null || state != 0)
            }

            /**
             * Only the regional flag and memory change here, with no topic call. clearSession
             * later reads this flag to decide whether to unsubscribe.
             */
            fun savePushNews(state: Boolean) {
                App.context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(
                    SessionStore.regionGroup),Context.MODE_PRIVATE).edit(commit = true) { putBoolean("prf-push-news", state) }
                SessionStore.pushNews = state
            }

            fun saveEmailNews(state: Boolean) {
                App.context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(
                    SessionStore.regionGroup),Context.MODE_PRIVATE).edit(commit = true) { putBoolean("prf-email-news", state) }
                SessionStore.emailNews = state
            }

            /**
             * Compares against isPinSecure(), which reads storage and may already have removed a
             * stale flag. In that case, calling with false returns at once.
             */
            fun setPinSecure(state: Boolean) {
                if (isPinSecure() == state) return

                if (state) {
                    // Both branches decrypt while pinSecure still holds its old value, then
                    // re-store the key, and only then write the flag, because decryptSecretKey
                    // chooses its path from pinSecure. A null result from decryptSecretKey throws
                    // at !!.
                    val appKey = decryptSecretKey()!!

                    // ключ из ctrl-magic, которым ключ приложения шифруется перед сохранением
                    val ctrlKey = DeviceInfo.sha256(
                        ColorUtils.aesDecrypt(
                            CryptoUtils2.decodeBase64(ctrlMagic!!),
                            DeviceInfo.sha256(CryptoUtils2.toBytes(App.magicKey)),
                            ViewModelDelegates.sha256Truncated(DeviceInfo.sha256(CryptoUtils2.toBytes(App.magicKey))),
                            true
                        )
                    )
                    // The plain key is encrypted under ctrlKey, and storeSecretKey then adds the
                    // keyMaterial() layer. This gives the two layers that the pin branch of
                    // decryptSecretKey removes.
                    storeSecretKey(ColorUtils.aesEncrypt(appKey, ctrlKey, ViewModelDelegates.sha256Truncated(ctrlKey), true))
                    App.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit(commit = true) { putBoolean("pin-secure", state) }
                    SessionStore.pinSecure = state
                } else {
                    val appKey = decryptSecretKey()!!
                    // The key, decrypted through both layers, is stored again with only the
                    // keyMaterial() layer.
                    storeSecretKey(appKey)
                    App.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit(commit = true) { putBoolean("pin-secure", state) }
                    SessionStore.pinSecure = state
                }
            }

            fun setBiometricSecure(state: Boolean) {
                // The flag is only persisted; no field holds it, and isBiometricSecure reads
                // storage on each call.
                App.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit(commit = true) { putBoolean("biometric-secure", state) }
            }

            fun isPinSecure(): Boolean {
                // Reads the stored flag, not the in-memory pinSecure. If the flag is set but the
                // current group's stored id is 0 or less, the method deletes the pin and biometric
                // keys and returns false, leaving the in-memory pinSecure as it was. The log line
                // calls hasUserId(), which checks the in-memory userId instead.
                val pinSecure = Settings.SharedPrefs.getBoolean("settings", "pin-secure", false)
                Logging.logger.log("PIN", "getPINFLAG", false)
                val userId = Settings.SharedPrefs.getInt(0, SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup), "id")
                if (pinSecure && userId <= 0) {
                    Logging.logger.log(
                        "PIN",
                        "flag value $pinSecure | " + "${this.hasUserId()} | return false",
                        false
                    )
                    Settings.SharedPrefs.removeKey("settings", "pin-secure")
                    Settings.SharedPrefs.removeKey("settings", "biometric-secure")
                    Settings.SharedPrefs.removeKey("settings", "biometric-secure")
                    Settings.SharedPrefs.removeKey("settings", "pin-phrase")
                    Settings.SharedPrefs.removeKey("settings", "pin-attempts")
                    return false
                } else {
                    Logging.logger.log("PIN", "flag value $pinSecure", false)
                    return pinSecure
                }
            }

            fun getPushToken(): String? {
                val pushToken = SessionStore.pushToken
                Logging.logger.log("GET_PUSH_TOKEN", pushToken.toString(), false)
                // Returns null when the token is null or when prf-push-notification in the
                // regional store is false. That key is not the prf-push-news key that savePushNews
                // writes, and when absent it counts as true.
                return if (pushToken == null || !App.context.getSharedPreferences(
                        SettingsKeys.getRegionalSettingsGroupName(
                            SessionStore.regionGroup
                        ), Context.MODE_PRIVATE
                    ).getBoolean("prf-push-notification", true)
                ) null else SessionStore.pushToken!!
            }

            fun isCtrlMagicEmpty(): Boolean {
                // Looks only at the in-memory value, never at the stored "ctrl-magic"; null and ""
                // both count as empty.
                return SessionStore.ctrlMagic.isNullOrEmpty()
            }

            fun getRegion(): Int {
                return SessionStore.region
            }

            fun getRegionGroup(): Int {
                return regionGroup
            }

            fun getFirstName(): String {
                return if (SessionStore.firstName.isNullOrEmpty()) "" else SessionStore.firstName!!
            }

            fun getLastName(): String {
                return if (SessionStore.lastName.isNullOrEmpty()) "" else SessionStore.lastName!!
            }

            fun getCity(): Int {
                // A negative city is reset through setCity. Example: city -1 writes 0 to storage,
                // clears the CryptoUtils fields and returns 0.
                if (SessionStore.city < 0) setCity(0)
                return SessionStore.city
            }

            fun getEmail(): String {
                return if (SessionStore.email.isNullOrEmpty()) "" else SessionStore.email!!
            }

            fun hasUserId(): Boolean {
                // Only positive ids count. 0, the value after clearSession or after loading a
                // missing id, means no account.
                return SessionStore.userId > 0
            }

            /**
             * Virtual (HCE) cards are on for this region: the mode the background card check
             * works for, tested as VirtualCardBackgroundUpdateWorkManager tests it.
             */
            fun isCardGoMode(): Boolean {
                return FeatureFlags.hasNfcMode2()
            }

            fun isUnregistered(isStatic: Boolean = false): Boolean {
                // By default the user counts as unregistered only when the mode flag is on and no
                // secretKey is held. Example: mode on with secretKey "" gives true, and mode on
                // with a stored key gives false. isStatic = true returns the raw flag.
                if (!isStatic) {
                    return if (SessionStore.unregisteredMode) SessionStore.secretKey.isNullOrEmpty() else false
                }
                return SessionStore.unregisteredMode
            }

            @JvmStatic
            fun hasAnyAccount(): Boolean {
                var result = false
                for (region_group in regionIds) {
                    try {
                        if (region_group != regionGroup && App.context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(
                                region_group),Context.MODE_PRIVATE).contains("id")) {
                            if (!result) {
                                result = App.context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(
                                    region_group),Context.MODE_PRIVATE).getInt("id", 0) > 0
                            } else {
                                result = true
                            }
                        }
                    } catch (xe: Exception) {

                    }
                }
                return result
            }

            fun setUnregisteredMode(state: Boolean) {
                // Writes the shared store before memory; isUnregistered reads the memory value.
                App.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit(commit = true){
                    putBoolean("unregistered-mode", state)
                }
                unregisteredMode = state
            }

            fun clearSession(fullWipe: Boolean = false) {
                // Resets the account fields in memory and removes the current group's account
                // keys. regionGroup itself is left unchanged, so every later regional removal
                // still targets the same group.
                userId = 0
                secretKey = null
                email = null
                region = 0
                city = 0

                Settings.SharedPrefs.removeKey("settings", "deeplink-operation")
                Settings.SharedPrefs.removeKey(SettingsKeys.getRegionalSettingsGroupName(regionGroup), "id")
                Settings.SharedPrefs.removeKey(SettingsKeys.getRegionalSettingsGroupName(regionGroup), "email")
                Settings.SharedPrefs.removeKey(SettingsKeys.getRegionalSettingsGroupName(regionGroup), "city")
                firstName = ""
                lastName = ""
                emailNotification = true
                emailNews = true
                Settings.SharedPrefs.removeKey(SettingsKeys.getRegionalSettingsGroupName(regionGroup), "first_name")
                Settings.SharedPrefs.removeKey(SettingsKeys.getRegionalSettingsGroupName(regionGroup), "last_name")

                Settings.SharedPrefs.removeKey(SettingsKeys.getRegionalSettingsGroupName(regionGroup), "prf-email-notification")

                Settings.SharedPrefs.removeKey("settings", "first-launch")
                Settings.SharedPrefs.removeKey("settings", "unregistered-mode")
                unregisteredMode = false
                firstLaunch = true

                pinSecure = false

                // Unlike hasAnyAccount, this loop does not skip the current group; that group's
                // "id" was passed to removeKey above. Example: regionIds [1, 2] with group 2
                // holding id 57 keeps the shared data unless fullWipe is set.
                var have_other = false
                for (region_group in regionIds) {
                    try {
                        if (App.context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(
                                region_group),Context.MODE_PRIVATE).contains("id")) {
                            if (!have_other) {
                                have_other = App.context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(
                                    region_group),Context.MODE_PRIVATE).getInt("id", 0) > 0
                            } else {
                                have_other = true
                            }
                        }
                    } catch (xe: Exception) {

                    }
                }
                // Topic and push-news are read before the wipe branch can clear the regional
                // stores, and runCatching turns any failure into "" or true so the sign-out
                // continues.
                val saved_topic = runCatching { App.context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(
                    regionGroup),Context.MODE_PRIVATE).getString("topic-notification","") ?: "" }.getOrDefault("")
                val saved_push_news = runCatching { App.context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(
                    regionGroup),Context.MODE_PRIVATE).getBoolean("prf-push-news", true) }.getOrDefault(true)
                if (!have_other || fullWipe) {
                    try {
                        Settings.SharedPrefs.removeKey("settings", "key")
                        Settings.SharedPrefs.removeKey("settings", "region")
                        Settings.SharedPrefs.removeKey("settings", "region-group")

                        Settings.SharedPrefs.removeKey("settings", "pin-secure")
                        Settings.SharedPrefs.removeKey("settings", "biometric-secure")

                        Settings.SharedPrefs.removeKey("settings", "pin-phrase")

                        Settings.SharedPrefs.removeKey("settings", "new_news_threshold")

                        Settings.SharedPrefs.removeKey("settings", "virtual-card-last-background-check")
                        Settings.SharedPrefs.removeKey("settings", "virtual-card-last-background-warning")
                        Settings.SharedPrefs.removeKey("settings", "virtual-card-background-warning-required")
                        Settings.SharedPrefs.removeKey("settings", "virtual-card-background-warning-required-counter")
                        // clear() empties each listed regional store, including the current
                        // group's when regionIds contains it.
                        for (region_group in regionIds) {
                            App.context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(
                                region_group),Context.MODE_PRIVATE).edit(commit = true){
                                clear()
                            }
                        }
                        // cancelAllWork cancels every WorkManager request the app has enqueued,
                        // not only requests tied to the session.
                        WorkManager.getInstance(App.context).cancelAllWork()
                    } catch (xe: Exception) {
                    }
                }
                // Runs in every case, whether or not the wipe branch ran.
                SettingsKeys.clearUserVCardData()
                try {
                    // The topic was read before the regional stores may be cleared above. That order
                    // is needed to know which topic to unsubscribe from.
                    var current_topic = saved_topic
                    // Unsubscribes only when a topic was saved and push news was on.
                    // unsubscribeFromTopic returns a Task that is not awaited, so the try catches
                    // only errors thrown at call time.
                    if (current_topic.isNotEmpty()) {
                        if (saved_push_news) {
                                FirebaseMessaging.getInstance().unsubscribeFromTopic(current_topic)
                            }
                        }
                } catch (xc: Exception) {

                }


                // These topic and news keys of the current group are removed even when another
                // account keeps the shared data, so the next sign-in starts without a stored
                // topic.
                Settings.SharedPrefs.removeKey(SettingsKeys.getRegionalSettingsGroupName(
                    regionGroup), "topic-notification")
                Settings.SharedPrefs.removeKey(SettingsKeys.getRegionalSettingsGroupName(
                    regionGroup), "topic-notification-rustore")
                Settings.SharedPrefs.removeKey(SettingsKeys.getRegionalSettingsGroupName(
                    regionGroup), "prf-push-news")
                Settings.SharedPrefs.removeKey(SettingsKeys.getRegionalSettingsGroupName(
                    regionGroup), "prf-email-news")

                try {
                    // The review_status and advbanner_status stores are cleared on every call,
                    // whatever fullWipe is.
                    ActivityUtils.firstLaunch = false
                    App.context.getSharedPreferences("review_status",Context.MODE_PRIVATE).edit(commit = true) { clear() }
                    App.context.getSharedPreferences("advbanner_status",Context.MODE_PRIVATE).edit(commit = true) { clear() }
                } catch (xc: Exception) {

                }
            }

            fun isBiometricSecure(): Boolean {
                return App.context.getSharedPreferences("settings",Context.MODE_PRIVATE).getBoolean("biometric-secure", false)
            }


    }
