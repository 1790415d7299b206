package app.prefs

import android.util.Log

object Logging {
    val logger = Logger2()

    class Logger2 {
        fun log(tag: String, msg: String, isDebug: Boolean) {
            if (isDebug) {
                Log.d(tag, msg)
            }
        }

        /**
         * Вызывает log с выключенным выводом
         */
        fun logQuiet(tag: String, msg: String) {
            log(tag, msg, false)
        }
    }
}
