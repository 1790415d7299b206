package ru.cyvezo.transport.cache

import android.annotation.SuppressLint
import app.prefs.CryptoUtils2
import app.prefs.DeviceInfo
import app.prefs.HexUtils
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.Settings

///
/// Object with methods that handle image cache.
///
/// The cache consists of some data for images:
/// 1) UID - UID of a transport card that corresponds to the operation.
/// 2) sector - Sector number of a transport card that corresponds to the operation.
/// 3) type - Card operation type.
/// 4) number - Number of a tranport card that corresponds to the operation.
/// 5) O-image - Previous image of the card users photo.
/// 6) N-image - New image of the card users photo.
///
///
/// Entries are stored in shared preferences under hashed keys;
/// images, UIDs and operation lists are stored encrypted.
///
object ImageCache {
    private val KEY_USER_OPERATIONS = "operations"
    private val KEY_CARD_OPERATIONS = "card-operations-"
    private val KEY_CARD_UID = "card-uid-"
    private val KEY_OPERATION = "operation-"
    private val KEY_OPERATION_SECTOR = "-sector"
    private val KEY_OPERATION_ACTYPE = "-actype"
    private val KEY_OPERATION_ACNUMBER = "-acnumber"
    private val KEY_OPERATION_OIMAGE = "-oimage"
    private val KEY_OPERATION_NIMAGE = "-nimage"

    /**
     * An empty stored value means nothing was written, so it returns null rather than decrypting
     * zero bytes.
     */
    private fun decrypt(value: String): ByteArray? {
        if (value.length == 0) {
            return null
        }
        // The IV is derived from the key, so the same plaintext always encrypts to the same text;
        // encrypt must derive it identically or stored values stop decrypting.
        val key = protectionKey()
        val data = CryptoUtils2.decodeBase64(value)
        // IV is the first 16 bytes of the SHA-256 digest of the key
        val iv = ByteArray(16)
        val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
        messageDigest.update(key)
        System.arraycopy(messageDigest.digest(), 0, iv, 0, 16)
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(data)
    }

    /**
     * Mirror of decrypt: same key, same key-derived IV, same padding. Changing any of these makes
     * every existing entry unreadable.
     */
    private fun encrypt(value: ByteArray): String {
        val key = protectionKey()
        // IV is the first 16 bytes of the SHA-256 digest of the key
        val iv = ByteArray(16)
        val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
        messageDigest.update(key)
        System.arraycopy(messageDigest.digest(), 0, iv, 0, 16)
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return HexUtils.toBase64(cipher.doFinal(value))
    }

    /**
     * A missing key yields a fresh empty array, so callers can append without a null check; a
     * stored value that fails to decrypt or parse throws.
     */
    @Throws(JSONException::class)
    private fun getOperations(key: String): JSONArray? {
        val value = App.getContext().getSharedPreferences("imagecache_settings", 0).getString(key, "")
        return if (value!!.length != 0) {
            JSONArray(HexUtils.bytesToString(decrypt(value)!!))
        } else JSONArray()
    }

    /**
     * Every preference key is hashed with a device-specific prefix, so the same logical name maps
     * to a different stored key when manufacturer, model or Wi-Fi MAC differ. Masking with
     * Int.MAX_VALUE keeps the prefix non-negative, e.g. a hash of -5 becomes 2147483643.
     */
    private fun key(key: String): String {
        val n = (DeviceInfo.getDeviceManufacturer() + DeviceInfo.getDeviceModel() + DeviceInfo.getWifiMacAddress()).hashCode()
        val k = n and Int.MAX_VALUE
        val K = "" + k + ":" + key
        val messageBytes = CryptoUtils2.toBytes(K)

        val md = MessageDigest.getInstance("SHA-256", "SC")
        md.update(messageBytes)
        return "cache" + HexUtils.toBase64(md.digest())
    }

    private fun keyCardNumber(id: Int): String {
        return key(KEY_OPERATION + id + KEY_OPERATION_ACNUMBER)
    }

    /**
     * Card operation lists are keyed by card type plus Base64 UID, so the same UID under two types
     * keeps separate lists.
     */
    private fun keyCardOperation(architekt: Int, uid: ByteArray): String {
        return key(KEY_CARD_OPERATIONS + architekt + "-" + HexUtils.toBase64(uid))
    }

    /**
     * Maps type and card number to the encrypted UID; one UID is kept per number, and a later add
     * overwrites it.
     */
    private fun keyCardUID(architekt: Int, number: String): String {
        return key(KEY_CARD_UID + architekt + "-" + number)
    }

    private fun keyOperationNImage(id: Int): String {
        return key(KEY_OPERATION + id + KEY_OPERATION_NIMAGE)
    }

    private fun keyOperationOImage(id: Int): String {
        return key(KEY_OPERATION + id + KEY_OPERATION_OIMAGE)
    }

    private fun keyOperationSector(id: Int): String {
        return key(KEY_OPERATION + id + KEY_OPERATION_SECTOR)
    }

    private fun keyOperationType(id: Int): String {
        return key(KEY_OPERATION + id + KEY_OPERATION_ACTYPE)
    }

    private fun keyUserOperations(): String {
        return key(KEY_USER_OPERATIONS)
    }

    ///
    /// Generate protection key for cache encryption
    /// based on some device properties.
    ///
    private fun protectionKey(): ByteArray {
        // Built from the same device properties as key(), so entries written on one device
        // configuration can't be read after those properties change.
        val device = DeviceInfo.getDeviceManufacturer() + DeviceInfo.getDeviceModel() + DeviceInfo.getWifiMacAddress()

        // Bit-reversing the masked hash keeps this value different from the key prefix in key()
        // even though both start from the same hash.
        val k: Int = java.lang.Integer.reverse(device.hashCode() and Int.MAX_VALUE)
        val K: String = "" + k

        val messageBytes = K.toByteArray()
        val messageDigest: MessageDigest = MessageDigest.getInstance("SHA-256", "SC")
        messageDigest.update(messageBytes)

        return messageDigest.digest()
    }

    ///
    /// Add element to the cache.
    ///
    /// @param id           - ID of operation
    /// @param architekt    - Type of the card
    /// @param UID          - UID of the card
    /// @param sector       - Sector number in a transport card
    /// @param type         - Card operation type
    /// @param number       - Number of the transport card
    /// @param O            - Old image
    /// @param N            - New image
    ///
    fun add(
        id: Int,
        architekt: Int,
        UID: ByteArray?,
        sector: Int,
        type: Int,
        number: String,
        O: ByteArray?,
        N: ByteArray?,
    ) {
        // Writes go one key at a time with no rollback: a failure partway leaves earlier values
        // stored for this id.
        if (!Settings.SharedPrefs.putInt(sector, "imagecache_settings", keyOperationSector(id)))
            throw java.lang.Exception("Failed to write transport sector number to cache.")
        if (!Settings.SharedPrefs.putInt(
                type, "imagecache_settings", keyOperationType(id)))
            throw Exception("Failed to write transport card operation type to cache.")

        // The card number is stored unencrypted, unlike the images and UID.
        if (!Settings.SharedPrefs.putString("imagecache_settings", keyCardNumber(id), number))
            throw Exception("Failed to write transport card operation type to cache.")

        // O, N and UID must be non-null; a null throws before anything after this point is
        // written, while sector, type and number are already stored.
        val O_encrypted = encrypt(O!!)
        if (!Settings.SharedPrefs.putString("imagecache_settings", keyOperationOImage(id), O_encrypted))
            throw java.lang.Exception("Failed to write old transport image to cache.")

        val N_encrypted = encrypt(N!!)
        if (!Settings.SharedPrefs.putString("imagecache_settings", keyOperationNImage(id), N_encrypted))
            throw java.lang.Exception("Failed to write new transport image to cache.")

        val keyUID_encrypted = encrypt(UID!!)
        // Keyed by number, not id, so it is dropped only once the last operation for the card is
        // removed.
        if (!Settings.SharedPrefs.putString("imagecache_settings", keyCardUID(architekt, number), keyUID_encrypted))
            throw java.lang.Exception("Failed to write new transport image to cache.")

        //
        // Add operation ID to the list of operations corresponding to specified card.
        val keyCard = keyCardOperation(architekt, UID)
        // Appended without a duplicate check; adding the same id twice lists it twice, and remove
        // then filters out both copies.
        var operations = getOperations(keyCard)
        operations!!.put(id)

        if (!Settings.SharedPrefs.putString(
                "imagecache_settings", keyCard, encrypt(
                    CryptoUtils2.toBytes(
                            operations.toString()
                        )
                )
            )
        ) throw java.lang.Exception("Failed to write card operation list to cache.")

        //
        // Add operation ID to the list of operations corresponding to the user.
        val keyOperations = keyUserOperations()
        // The same id is also appended to the user-wide list, so both lists must be updated
        // together for getUserOperations and getCardOperations to agree.
        operations = getOperations(keyOperations)
        operations!!.put(id)
        if (!Settings
                .SharedPrefs
                .putString(
                    "imagecache_settings",
                    keyOperations,
                    encrypt(CryptoUtils2.toBytes(operations.toString()))
                )
        ) throw java.lang.Exception("Failed to write user operation list to cache.")
    }

    ///
    /// Get number corresponding to operation.
    ///
    /// @param id - ID of operation
    ///
    /// @return - number of an transport card
    ///
    fun getCardNumber(id: Int): String {
        val key = keyCardNumber(id)
        // Returns an empty string when no number is stored for this id.
        return App.getContext().getSharedPreferences("imagecache_settings", 0).getString(key, "")!!
    }

    ///
    /// Get list of operations corresponding to the card.
    ///
    /// @param architekt   - Type of the card
    /// @param UID          - UID of the card
    ///
    /// @return - operations ID's
    ///
    @Throws(JSONException::class)
    fun getCardOperations(architekt: Int, UID: ByteArray): JSONArray? {
        return getOperations(keyCardOperation(architekt, UID))
    }

    ///
    /// Get image from the operation.
    ///
    /// @param id       - ID of operation
    ///
    /// @return - new image
    ///
    fun getNImage(id: Int): ByteArray {
        val key = keyOperationNImage(id)
        // Throws when nothing is stored for the id, because decrypt returns null for an empty
        // value.
        return decrypt(App.getContext().getSharedPreferences("imagecache_settings", 0).getString(key, "")!!)!!
    }

    ///
    /// Get image from the operation.
    ///
    /// @param id       - ID of operation
    ///
    /// @return - old image
    ///
    fun getOImage(id: Int): ByteArray {
        val key = keyOperationOImage(id)
        return decrypt(App.getContext().getSharedPreferences("imagecache_settings", 0).getString(key, "")!!)!!
    }

    ///
    /// Get ID of operation corresponding to the card with specified type and UID.
    ///
    /// @param architekt   - Type of the card
    /// @param key          - UID of the card
    /// @param sector    - Sector ID in a transport card
    ///
    /// @return - ID of the operation
    ///
    fun getOperationID(architekt: Int, key: ByteArray?, sector: Int): Int {
        // Returns Int.MIN_VALUE when the card has no list, or no listed operation has this sector;
        // callers must check for that value.
        val keyCard = keyCardOperation(architekt, key!!)
        if (!App.getContext().getSharedPreferences("imagecache_settings", 0)
                .contains(keyCard)
        ) return Int.MIN_VALUE

        val value = App.getContext().getSharedPreferences("imagecache_settings", 0)
            .getString(keyCard, "")!!
        if (value.length == 0) return Int.MIN_VALUE

        val operations = JSONArray(
            HexUtils.bytesToString(
                decrypt(value)!!
            )
        )
        var i = 0
        val len = operations.length()
        while (i < len) {
            val opID = operations.getInt(i)
            val keyOperationSectorID = keyOperationSector(opID)
            // Int.MIN_VALUE as the default means an operation with no stored sector never matches
            // an ordinary sector number.
            val sectorTmp =
                App.getContext().getSharedPreferences("imagecache_settings", 0).getInt(keyOperationSectorID, Int.MIN_VALUE)
            // The first match in insertion order wins, so with several operations on one sector
            // the oldest still listed is returned.
            if (sectorTmp == sector) return opID
            i++
        }
        return Int.MIN_VALUE
    }

    ///
    /// Get card operation type.
    ///
    /// @param id - ID of operation
    ///
    /// @return - card operation type
    ///
    fun getOperationType(id: Int): Int {
        val key = keyOperationType(id)
        // Returns 0 when nothing is stored, which can't be told apart from a stored type of 0.
        return App.getContext().getSharedPreferences("imagecache_settings", 0).getInt(key, 0)
    }

    ///
    /// Get sector number.
    ///
    /// @param id - ID of operation
    ///
    /// @return - sector number
    ///
    fun getSector(id: Int): Int {
        val key = keyOperationSector(id)
        // As with the type, a missing sector reads as 0.
        return App.getContext().getSharedPreferences("imagecache_settings", 0).getInt(key, 0)
    }

    ///
    /// Get transport card UID by number.
    ///
    /// @param architekt   - Type of the card
    /// @param number       - Transport card number
    /// @param sector    - Transport card sector number
    ///
    /// @return - UID
    ///
    fun getUIDfromNumber(architekt: Int, number: String, sector: Int): ByteArray? {
        val keyCard = keyCardUID(architekt, number)
        // The sector argument isn't used; lookup is by type and number only.
        return if (!App.getContext().getSharedPreferences("imagecache_settings", 0)
                .contains(keyCard)
        ) null else decrypt(
            App.getContext().getSharedPreferences("imagecache_settings", 0)
                .getString(keyCard, "")!!
        )
    }

    ///
    /// Get operations list of the user.
    ///
    /// @return - operations ID's
    ///
    @Throws(JSONException::class)
    fun getUserOperations(): JSONArray? {
        return getOperations(keyUserOperations())
    }

    ///
    /// Remove element from the cache.
    ///
    /// @param id       - ID of operation
    /// @param architekt - Type of the card
    /// @param key      - UID of corresponding card
    /// @param number   - Number of the transport card
    ///
    @SuppressLint("ApplySharedPref")
    fun remove(id: Int, architekt: Int, key: ByteArray?, number: String) {
        //
        // Remove operation ID from the list of operations corresponding to the user.
        val keyGeneral = keyUserOperations()
        // Rebuilds the list without every occurrence of id, so duplicates are removed too.
        var operationsList = getOperations(keyGeneral)
        var operationsListUpdated = JSONArray()
        var i = 0
        val len = operationsList!!.length()
        while (i < len) {
            if (operationsList.getInt(i) != id)
                operationsListUpdated.put(operationsList.getInt(i))
            i++
        }
        // An empty result removes the key instead of storing an encrypted empty array, so
        // getOperations returns a new empty array afterwards.
        if (operationsListUpdated.length() > 0) {
            // commit() is synchronous, so a false result reports the failed write here; apply()
            // would give no result to check.
            if (!App
                    .getContext()
                    .getSharedPreferences("imagecache_settings", 0)
                    .edit()
                    .putString(
                        keyGeneral,
                        encrypt(CryptoUtils2.toBytes(operationsListUpdated.toString()))
                    )
                    .commit()
            ) throw java.lang.Exception("Failed to write user operation list to cache.")
        } else {
            if (!App.getContext().getSharedPreferences("imagecache_settings", 0).edit()
                    .remove(keyGeneral)
                    .commit()
            ) throw java.lang.Exception("Failed to remove user operation list from cache.")
        }

        //
        // Remove operation ID from the list of operations corresponding to specified card.
        val keyCard = keyCardOperation(architekt, key!!)
        // Same filtering as for the user list, but under the card key; the user list has already
        // been rewritten by now, so a failure here leaves the two lists out of step.
        operationsList = getOperations(keyCard)
        operationsListUpdated = JSONArray()
        i = 0
        val len1 = operationsList!!.length()
        while (i < len1) {
            if (operationsList.getInt(i) != id)
                operationsListUpdated.put(operationsList.getInt(i))
            i++
        }
        if (operationsListUpdated.length() > 0) {
            if (!App.getContext().getSharedPreferences("imagecache_settings", 0).edit()
                    .putString(
                        keyCard,
                        encrypt(CryptoUtils2.toBytes(operationsListUpdated.toString()))
                    )
                    .commit()
            ) throw java.lang.Exception("Failed to write card operation list to cache.")
        } else {
            if (!App.getContext().getSharedPreferences("imagecache_settings", 0).edit()
                    .remove(keyCard)
                    .commit()
            ) throw java.lang.Exception("Failed to remove card operation list from cache.")
        }

        //
        // Remove elements corresponding to operation ID
        if (!Settings.SharedPrefs.removeKey("imagecache_settings", keyOperationSector(id)))
            throw java.lang.Exception("Failed to remove transport sector number from cache.")
        if (!Settings.SharedPrefs.removeKey("imagecache_settings", keyOperationType(id)))
            throw Exception("Failed to remove transport card operation type from cache.")

        if (!Settings.SharedPrefs.removeKey("imagecache_settings", keyCardNumber(id)))
            throw Exception("Failed to remove transport card operation type from cache.")
        if (!Settings.SharedPrefs.removeKey("imagecache_settings", keyOperationOImage(id)))
            throw java.lang.Exception("Failed to remove old transport image from cache.")
        if (!Settings.SharedPrefs.removeKey("imagecache_settings", keyOperationNImage(id)))
            throw java.lang.Exception("Failed to remove new transport image from cache.")
        if (operationsListUpdated.length() == 0 &&
            !Settings.SharedPrefs.removeKey("imagecache_settings", keyCardUID(architekt, number)))
            throw java.lang.Exception("Failed to remove new transport image from cache.")
    }

    ///
    /// Remove card number UID element from the cache.
    ///
    /// @param architektector - Type of the card
    /// @param number       - Transport card number
    ///
    @SuppressLint("ApplySharedPref")
    fun removeNumberUID(architektector: Int, number: String) {
        // Removes only the number-to-UID mapping; the operations and images for that card stay
        // cached.
        val keyCardUID = keyCardUID(architektector, number)
        if (!App.getContext().getSharedPreferences("imagecache_settings", 0).edit()
                .remove(keyCardUID)
                .commit()
        ) throw java.lang.Exception("Failed to remove new transport image from cache.")
    }
}
