/*
 * Wraps SharedPreferences access by group name, always opening the group from App.state.context
 * with mode 0 (MODE_PRIVATE). SharedPrefs does the actual reads and synchronous commit() writes.
 * The Settings companion forwards to it with group-first argument orders and caller-chosen
 * defaults, and reads some keys directly.
 */
package ru.cyvezo.transport.utils

import android.content.SharedPreferences
import ru.cyvezo.transport.App

class Settings {
    companion object {
        fun getPrefs(group: String): SharedPreferences {
            return App.state.context.getSharedPreferences(group, 0)
        }

        /**
         * Unlike SharedPrefs.getString, a missing key gives the caller's default, which may be
         * null.
         */
        fun getString(group: String, key: String, default: String?): String? {
            return getPrefs(group).getString(key, default)
        }

        fun putString(group: String, key: String, value: String): Boolean {
            return SharedPrefs.putString(group, key, value)
        }

        /**
         * Unless the caller passes a default, a missing key reads as 0.
         */
        fun getLong(group: String, key: String, default: Long = 0L): Long {
            return getPrefs(group).getLong(key, default)
        }

        fun putLong(group: String, key: String, value: Long) {
            SharedPrefs.putLong(group, key, value)
        }

        /**
         * Reorders the arguments to SharedPrefs.getInt's default-first signature.
         */
        fun getInt(group: String, key: String, default: Int): Int {
            return SharedPrefs.getInt(default, group, key)
        }

        fun putInt(group: String, key: String, value: Int): Boolean {
            return SharedPrefs.putInt(value, group, key)
        }

        /** The value-first order of SharedPrefs.putInt. */
        fun putInt(value: Int, group: String, key: String): Boolean {
            return SharedPrefs.putInt(value, group, key)
        }

        fun putBoolean(group: String, key: String, value: Boolean) {
            SharedPrefs.putBoolean(group, key, value)
        }

        fun removeKey(group: String, key: String): Boolean {
            return SharedPrefs.removeKey(group, key)
        }

        /**
         * True for a key stored with any value type.
         */
        fun contains(group: String, key: String): Boolean {
            return getPrefs(group).contains(key)
        }
    }

    object SharedPrefs{
        /**
         * "pk" and "magic": the stored "ctrl-magic" value split as CardService.deriveSecretKey
         * reads it, the 22-character cipher and the key after it.
         */
        val store: Map<String, Any?>
            get() = getString("settings", "ctrl-magic").let { mapOf("pk" to it.take(22), "magic" to it.drop(22)) }

        /**
         * commit() writes synchronously on the calling thread. Its result is discarded here and in
         * putBoolean, while putInt, putString and removeKey return it.
         */
        fun putLong(group: String, key: String, value: Long) {
            App.state.context.getSharedPreferences(group,0).edit().apply{
                putLong(key, value)
                commit()
            }
        }

        fun getLong(group: String, key: String): Long {
            val prefs = App.state.context.getSharedPreferences(group,0)
            // A missing key reads as 0.
            return prefs.getLong(key, 0L)
        }

        fun putInt(value: Int, group: String, key: String): Boolean {
            App.state.context.getSharedPreferences(group,0).edit().apply{
                putInt(key, value)
                // Returning from inside apply returns commit()'s result from putInt itself.
                return commit()
            }
        }

        fun getInt(default: Int, group: String, key: String): Int {
            val prefs = App.state.context.getSharedPreferences(group,0)
            return prefs.getInt(key, default)
        }

        fun putString(group: String, key: String, value: String): Boolean {
            App.state.context.getSharedPreferences(group,0).edit().apply{
                putString(key, value)
                return commit()
            }
        }

        fun getString(group: String, key: String): String {
            val prefs = App.state.context.getSharedPreferences(group,0)
            // A missing key reads as "" rather than null.
            return prefs.getString(key, "") as String
        }

        fun putBoolean(group: String, key: String, value: Boolean){
            App.state.context.getSharedPreferences(group,0).edit().apply{
                putBoolean(key, value)
                commit()
            }
        }

        fun getBoolean(group: String, key: String, default: Boolean): Boolean{
            val prefs = App.state.context.getSharedPreferences(group,0)
            return prefs.getBoolean(key, default)
        }

        fun removeKey(group: String, key: String): Boolean{
            App.state.context.getSharedPreferences(group,0).edit().apply{
                remove(key)
                return commit()
            }
        }
    }
}
