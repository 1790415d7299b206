package app.prefs

import android.util.Log

object Logging {
    /** Debug-only traces (stack traces of failed requests) are written. */
    const val DEBUG = false

    val logger = Logger2()

    object TAG {
        const val PROBLEM = "PROBLEM"
    }

    fun log(tag: String, msg: String, isDebug: Boolean = false) {
        logger.log(tag, msg, isDebug)
    }

    fun logQuiet(tag: String, msg: String) {
        logger.logQuiet(tag, msg)
    }

    fun loge(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    class Logger2 {
        fun log(tag: String, msg: String, isDebug: Boolean = false) {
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

        fun logStackTrace(tag: String, e: Throwable) {
            Log.e(tag, e.message, e)
        }
    }
}
