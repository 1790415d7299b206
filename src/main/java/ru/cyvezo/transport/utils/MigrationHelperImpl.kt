/*
 * Moves a user's data from the legacy preference group into the current "settings" group and a
 * per-region group. It then wipes the legacy store and every app database. checkMigrateRequired
 * decides whether this is needed, and internalMigration does the copy and reloads SessionStore
 * settings and profile. cancelMigration empties the legacy group and writes revision 1 so the
 * check stops firing.
 */
package ru.cyvezo.transport.utils

import androidx.annotation.Keep
import app.prefs.Logging
import app.prefs.MigrationHelper
import app.prefs.SessionStore
import app.prefs.SharedSecretDeriver
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.session.LoginMigration
import ru.cyvezo.transport.utils.Settings.SharedPrefs

@Keep
class MigrationHelperImpl(private val curve25519: SharedSecretDeriver) : MigrationHelper {

    /**
     * Every migration read comes from this legacy group, and both internalMigration and
     * cancelMigration empty it.
     */
    private val OLD_PREF_GROUP = "siticard_settings"

    /**
     * Copies legacy values key by key and always returns true. Any exception, including one from
     * the final reloads, is logged and clears the session instead of propagating.
     */
    override fun internalMigration(regions: List<RegionItem>): Boolean {
        Logging.logger.log("MIGRATION","INTERNAL",false)
        try {
            // If the list has no region with id 55, group falls back to 0, so the regional keys go
            // under group 0's name.
            var code = regions.find { it.id == 55 }

            val group = code?.group ?: 0

            SharedPrefs.putInt(group,"settings","region-group")
            // The legacy "id" is read as a Long and stored as an Int. A missing value reads as 0,
            // and a value beyond Int range is truncated by toInt.
            SharedPrefs.putInt(SharedPrefs.getLong(OLD_PREF_GROUP,"id").toInt(),SettingsKeys.getRegionalSettingsGroupName(group),"id")
            SharedPrefs.putBoolean("settings","pin-secure",SharedPrefs.getBoolean(OLD_PREF_GROUP,"pin-secure",false))
            SharedPrefs.putBoolean("settings","biometric-secure",SharedPrefs.getBoolean(OLD_PREF_GROUP,"biometric-secure",false))
            // SharedPrefs.getString returns "" for a missing key, so each absent legacy string is
            // written as an empty string rather than left unset.
            SharedPrefs.putString("settings","pin-phrase",SharedPrefs.getString(OLD_PREF_GROUP,"pin-phrase"))
            SharedPrefs.putInt(55,"settings","region")
            SharedPrefs.putString(SettingsKeys.getRegionalSettingsGroupName(group), "email",
                SharedPrefs.getString(OLD_PREF_GROUP,"email"))
            SharedPrefs.putString(SettingsKeys.getRegionalSettingsGroupName(group), "features",
                SharedPrefs.getString(OLD_PREF_GROUP,"features"))
            SharedPrefs.putString(SettingsKeys.getRegionalSettingsGroupName(group), "first_name",
                SharedPrefs.getString(OLD_PREF_GROUP,"first_name"))
            SharedPrefs.putString(SettingsKeys.getRegionalSettingsGroupName(group), "last_name",
                SharedPrefs.getString(OLD_PREF_GROUP,"last_name"))
            SharedPrefs.putBoolean(SettingsKeys.getRegionalSettingsGroupName(group),"prf-email-notification",
                SharedPrefs.getBoolean(OLD_PREF_GROUP,"prf-email-notification",true))
            SharedPrefs.putBoolean(SettingsKeys.getRegionalSettingsGroupName(group),"prf-push-notification", SharedPrefs.getBoolean(OLD_PREF_GROUP,"prf-push-notification",true))
            // Both news flags are forced to true rather than copied.
            SharedPrefs.putBoolean(SettingsKeys.getRegionalSettingsGroupName(group), "prf-email-news", true)
            SharedPrefs.putBoolean(SettingsKeys.getRegionalSettingsGroupName(group), "prf-push-news", true)
            SharedPrefs.putString("settings", "key", SharedPrefs.getString(OLD_PREF_GROUP, "key"))
            // A missing legacy attempt count becomes 5.
            SharedPrefs.putInt(SharedPrefs.getInt(5,OLD_PREF_GROUP,"pin-attempts"),"settings","pin-attempts")
            SharedPrefs.putString("settings","language", SharedPrefs.getString(OLD_PREF_GROUP,"language"))
            SharedPrefs.putString(SettingsKeys.getRegionalSettingsGroupName(group), "topic-notification",
                SharedPrefs.getString(OLD_PREF_GROUP, "topic-notification"))
            SharedPrefs.putInt(SharedPrefs.getLong(OLD_PREF_GROUP, "city").toInt(), SettingsKeys.getRegionalSettingsGroupName(group), "city")
            SharedPrefs.putString(SettingsKeys.getRegionalSettingsGroupName(group), "paymethod",
                SharedPrefs.getString(OLD_PREF_GROUP, "paymethod"))
            SharedPrefs.putString(SettingsKeys.getRegionalSettingsGroupName(group), "offer",
                SharedPrefs.getString(OLD_PREF_GROUP, "offer"))
            SharedPrefs.putString(SettingsKeys.getRegionalSettingsGroupName(group), "documents",
                SharedPrefs.getString(OLD_PREF_GROUP, "documents"))
            SharedPrefs.putString("settings","new_news_threshold", SharedPrefs.getString(OLD_PREF_GROUP,"new_news_threshold"))

            try {
                // first-launch becomes false only if clearing the legacy group did not throw.
                App.state.context.getSharedPreferences(OLD_PREF_GROUP, 0).edit().apply {
                    clear()
                    commit()
                }
                SharedPrefs.putBoolean("settings","first-launch",false)
            } catch (_: Exception) {}


            //удаляем все базы данных приложения
            try {
                // Every database the context lists is deleted. A failure ends the loop silently
                // and the migration carries on.
                val dbArr = App.state.context.databaseList()
                for (db in dbArr) {
                    App.state.context.deleteDatabase(db)
                }
            } catch (_: Exception) {}

            SessionStore.SessionManager.loadSettings()
            SessionStore.SessionManager.loadProfile()
        }
        catch (e: Exception) {
                Logging.logger.log("MIGRATION","INTERNAL - ERROR",false)
                SessionStore.SessionManager.clearSession(true)
        }
        return true
    }

    override fun onlineMigration(): LoginMigration? {
        return null
    }

    /**
     * True when the stored revision is below 1 or the legacy group still has "id". A missing
     * revision reads as 1, so that test alone never fires. Any exception gives false.
     */
    override fun checkMigrateRequired(): Boolean {
        Logging.logger.log("MIGRATION","CHECK",false)
        return try {
            val x = App.state
            val res = (1 > x.context.getSharedPreferences("settings", 0).getInt("revision",1)) ||
                      (x.context.getSharedPreferences(OLD_PREF_GROUP, 0).contains("id"))
            Logging.logger.log("MIGRATION","CHECK $res",false)
            (1 > App.state.context.getSharedPreferences("settings", 0).getInt("revision",1)) ||
                    (App.state.context.getSharedPreferences(OLD_PREF_GROUP, 0).contains("id"))
        } catch (e: Exception) {
            Logging.logger.log("MIGRATION","CHECK FALSE EXCEPTION",false)
            false
        }
    }

    /**
     * Afterwards both tests in checkMigrateRequired fail unless clearing failed. The revision
     * write sits outside the try, so its exceptions reach the caller.
     */
    override fun cancelMigration() {
        try {
            App.state.context.getSharedPreferences(OLD_PREF_GROUP, 0).edit().apply {
                clear()
                commit()
            }
        } catch (_: Exception) {}
        App.state.context.getSharedPreferences("settings", 0).edit().apply {
            putInt("revision",1)
            commit()
        }
    }

    fun pinMigrationRequired(): Boolean {
        // "pin-secure" is read from the current "settings" group, where internalMigration copies
        // it, not from the legacy group.
        return checkMigrateRequired() && App.state.context.getSharedPreferences("settings", 0).getBoolean("pin-secure", false)
    }

    fun keyMigrationRequired(): Boolean {
        return false
    }
}
