/*
 * Stores and reads personal card data in SharedPreferences, in a preference file named from the
 * session's region group and region. Card records are Gson JSON stored under "personal-card-data-"
 * plus the hex SHA-256 of the card id. Removing a card also clears its color and photo keys.
 * Separately, one list of PCardInfoField per user key is kept under "personal-card-fields_". The
 * list methods below merge into it, prune it, diff it and index it, always through getFieldsList
 * and updateFieldsList. Every read and write recomputes the group name, so changing SessionStore's
 * region switches which preference file is used.
 */
package ru.cyvezo.transport.virtualcard

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.ActivityUtils
import app.prefs.CryptoUtils2
import app.prefs.HexUtils
import app.prefs.Logging
import app.prefs.SessionStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.security.MessageDigest
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys

object PCardInfoHelper {
    /**
     * Returns null when the stored value is absent or empty, and also when hashing, preference
     * access or JSON parsing throws. Each case is logged under the "PCardInfo" tag.
     */
    private fun getPCardInfo(vid: String): PCardInfo? {
        return try {
            // This repeats the getCertHash computation inline, so the key matches the one written
            // by savePCardInfo.
            val myBytes = CryptoUtils2.toBytes(vid)
            val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
            messageDigest.update(myBytes)
            val digestHex = HexUtils.toHex(messageDigest.digest())
            val groupName = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
            val key = "personal-card-data-$digestHex"
            val sharedPrefs = App.state.context.getSharedPreferences(groupName, Context.MODE_PRIVATE)
            val data = sharedPrefs.getString(key, "")
            if (!data.isNullOrEmpty()) {
                val gson = Gson()
                gson.fromJson(data, PCardInfo::class.java)
            } else {
                Logging.logger.log("PCardInfo", "$vid get empty", false)
                null
            }
        } catch (_: Exception) {
            Logging.logger.log("PCardInfo", "$vid get error", false)
            null
        }
    }

    // Hex SHA-256 of the card id, used as the preference key suffix
    private fun getCertHash(vid: String): String {
        val myBytes = CryptoUtils2.toBytes(vid)
        val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
        messageDigest.update(myBytes)
        return HexUtils.toHex(messageDigest.digest())
    }

    /**
     * Each call re-reads and re-parses the stored JSON. Reading both data and updated therefore
     * costs two full loads.
     */
    fun getPCardInfoData(vid: String): String? {
        return getPCardInfo(vid)?.data
    }

    fun getPCardInfoUpdated(vid: String): String? {
        return getPCardInfo(vid)?.updated
    }

    /**
     * The hash is computed outside the try blocks, so a hashing failure propagates to the caller.
     * Each key is removed in its own try, so a failure on data does not skip removing color or
     * photo.
     */
    fun removePCardInfo(vid: String) {
        val digestHex = getCertHash(vid)

        var groupName: String
        var key: String
        var sharedPrefs: SharedPreferences
        var editor: SharedPreferences.Editor

        try {
            groupName = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
            key = "personal-card-data-$digestHex"
            sharedPrefs = App.state.context.getSharedPreferences(groupName, Context.MODE_PRIVATE)
            editor = sharedPrefs.edit()
            editor.remove(key)
            editor.commit()
        } catch (_: Exception) {
        }

        try {
            groupName = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
            key = "personal-card-color-$digestHex"
            sharedPrefs = App.state.context.getSharedPreferences(groupName, Context.MODE_PRIVATE)
            editor = sharedPrefs.edit()
            editor.remove(key)
            editor.commit()
        } catch (_: Exception) {
        }

        try {
            groupName = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
            key = "personal-card-photo-$digestHex"
            sharedPrefs = App.state.context.getSharedPreferences(groupName, Context.MODE_PRIVATE)
            editor = sharedPrefs.edit()
            editor.remove(key)
            editor.commit()
        } catch (_: Exception) {
        }
    }

    /**
     * Overwrites only the data key, leaving color and photo untouched. There is no try here, so
     * hashing, serialization or preference errors reach the caller. commit writes synchronously
     * before returning.
     */
    fun savePCardInfo(vid: String, info: PCardInfo) {
        Logging.logger.log("PCardInfo", "$vid save", false)
        val gson = Gson()
        val digest = getCertHash(vid)
        val data = gson.toJson(info)

        val groupName = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
        val key = "personal-card-data-$digest"
        val sharedPrefs = App.state.context.getSharedPreferences(groupName, Context.MODE_PRIVATE)
        val editor = sharedPrefs.edit()
        editor.putString(key, data)
        editor.commit()
    }

    /**
     * The list is keyed by user key, not by card, so every card for that user in this region group
     * shares it. A missing value, an empty value or unparseable JSON all yield an empty list.
     */
    fun getFieldsList(): List<PCardInfoField> {
        var res: List<PCardInfoField> = emptyList()
        val groupName = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
        val str = App.state.context.getSharedPreferences(
            groupName,
            Context.MODE_PRIVATE
        ).getString("personal-card-fields_" + ActivityUtils.getUserKey(), "") ?: ""
        if (str != "") {
            val gson = Gson()
            try {
                val itemType = object: TypeToken<List<PCardInfoField>>() {}.type
                res = gson.fromJson(str, itemType)
            } catch (_: Exception) {
                res = emptyList<PCardInfoField>()
            }
        }
        return res
    }

    /**
     * Merges by label: each incoming field replaces a stored field with the same label and goes to
     * the end. Example: stored [A, B], incoming [B', C] gives [A, B', C]. If the incoming list
     * holds a label twice, the later entry wins because the earlier one is found and removed.
     */
    @Synchronized
    fun updateFields(fields: List<PCardInfoField>) {
        val tmpList: MutableList<PCardInfoField> = ArrayList()
        tmpList.addAll(getFieldsList())
        for (field in fields) {
            var foundField: PCardInfoField? = null
            for (tmpField in tmpList) {
                if (tmpField.label == field.label) {
                    foundField = tmpField
                    break
                }
            }
            // Only the first stored match is removed, so duplicate labels already in storage keep
            // their extra copies.
            if (foundField != null) tmpList.remove(foundField)
            tmpList.add(field)
        }

        updateFieldsList(tmpList)
    }

    /**
     * Replaces the whole stored list; passing an empty list stores "[]".
     */
    @Synchronized
    fun updateFieldsList(fields: List<PCardInfoField>) {
        val gson = Gson()

        val groupName = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
        val key = "personal-card-fields_" + ActivityUtils.getUserKey()
        val data = gson.toJson(fields)
        val sharedPrefs = App.state.context.getSharedPreferences(groupName, Context.MODE_PRIVATE)
        val editor = sharedPrefs.edit()
        editor.putString(key, data)
        editor.commit()
    }

    /**
     * Keeps only the stored fields whose label appears in fieldsLabels and drops the rest.
     * Example: stored [A, B, C], labels [B] leaves [B]; an empty labels list clears the stored
     * list.
     */
    fun checkUnusedFields(fieldsLabels: List<String>) {
        val fields = getFieldsList()
        val unusedFields: MutableList<PCardInfoField> = ArrayList()
        for (field in fields) {
            if (fieldsLabels.contains(field.label)) unusedFields.add(field)
        }
        updateFieldsList(unusedFields)
    }

    /**
     * Returns the requested labels that no stored field has, in input order and keeping
     * duplicates. Example: stored [A, B], input [B, C, C] gives [C, C].
     */
    fun checkMissingFields(fieldsLabels: List<String>): List<String> {
        val missingFields: MutableList<String> = ArrayList()
        val fields = getFieldsList().map { it.label }
        for (labels in fieldsLabels) if (!fields.contains(labels)) missingFields.add(labels)
        return missingFields
    }

    /**
     * Maps each label to its name, which may be null. When stored labels repeat, the later field's
     * name overwrites the earlier one.
     */
    fun getFieldsNames(): HashMap<String, String?> {
        val fields = getFieldsList()
        val fieldsNames: HashMap<String, String?> = HashMap()
        for (field in fields) {
            fieldsNames[field.label] = field.name
        }
        return fieldsNames
    }
}
