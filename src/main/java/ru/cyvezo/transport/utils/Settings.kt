package ru.cyvezo.transport.utils

import ru.cyvezo.transport.App

class Settings {
    object SharedPrefs{
        /**
         * Every setter uses commit(), which writes to disk synchronously and blocks the caller;
         * apply here is Kotlin's scope function.
         */
        fun putLong(group: String, key: String, value: Long) {
            App.state.context.getSharedPreferences(group,0).edit().apply{
                putLong(key, value)
                commit()
            }
        }

        fun getLong(group: String, key: String): Long {
            val prefs = App.state.context.getSharedPreferences(group,0)
            return prefs.getLong(key, 0L)
        }

        /**
         * The value comes first in the int getter and setter, unlike the other methods; the order
         * is easy to swap by mistake at call sites.
         */
        fun putInt(value: Int, group: String, key: String): Boolean {
            App.state.context.getSharedPreferences(group,0).edit().apply{
                putInt(key, value)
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

        /**
         * Returns "" for a missing key. A key holding a non-string value makes the platform getter
         * throw.
         */
        fun getString(group: String, key: String): String {
            val prefs = App.state.context.getSharedPreferences(group,0)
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
