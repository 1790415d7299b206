package app.prefs

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TimeZone

object DateUtils {
    /**
     * Преобразовать строку даты-времени в формате сервера в милисекунды c 1970
     */
    fun parseToMillis(date: String): Long {
        return try {
            SimpleDateFormat(DatePatterns.SERVER_FULL).parse(date).time
        } catch (e: ParseException) {
            -1L
        }
    }

    /**
     * Преобразовать строку даты-времени в заданом отображении из в формат отображения
     */
    fun convertDateFormat(date: String, inputDatePattern: String, outputDatePattern: String): String {
        return try {
            val inFormat = SimpleDateFormat(inputDatePattern)
            val outFormat = SimpleDateFormat(outputDatePattern)
            inFormat.timeZone = TimeZone.getTimeZone("UTC")
            outFormat.timeZone = TimeZone.getDefault()
            outFormat.format(inFormat.parse(date))
        } catch (e: Exception) {
            ""
        }
    }

    object DatePatterns {
        /**
         * Паттерн даты с точностью до месяца от сервера
         */
        val SERVER_UP_TO_MOUNTH = "yyyyMM"

        /**
         * Паттерн полной даты от сервера
         */
        val SERVER_FULL = "yyyyMMddHHmmss"

        /**
         * Паттерн полной даты в приложении
         */
        val APP_FULL = "dd.MM.yyyy HH:mm:ss"

        /**
         * Паттерн даты с точностью до минуты для версии приложения
         */
        val APP_UP_TO_MINUTE = "dd.MM.yyyy HH:mm"

        /**
         * Паттерн даты с точностью до дня для версии приложения
         */
        val APP_UP_TO_DAY = "dd.MM.yyyy"

        /**
         * Паттерн даты действия карты для версии приложения
         */
        val APP_EXPDATE = "MM/yy"
    }
}
