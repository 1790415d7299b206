/*
 * Checks DateUtils converting server timestamps to display text and rejecting unreadable input.
 * The default time zone is set to Asia/Omsk before each test and put back after.
 */
package app.prefs

import app.prefs.DateUtils.DatePatterns
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class DateUtilsTest {

    private val zone = TimeZone.getDefault()

    @Before
    fun omsk() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Omsk"))

    @After
    fun restore() = TimeZone.setDefault(zone)

    @Test
    fun serverTimeIsUtcAndShownInTheLocalZone() {
        // Omsk is UTC+6, so 12:00 server time is shown as 18:00. Text not in the server pattern
        // converts to an empty string.
        assertEquals("01.03.2024 18:00:00", DateUtils.convertDateFormat("20240301120000", DatePatterns.SERVER_FULL, DatePatterns.APP_FULL))
        assertEquals("", DateUtils.convertDateFormat("2024-03-01", DatePatterns.SERVER_FULL, DatePatterns.APP_FULL))
    }

    @Test
    fun unreadableServerDateIsMinusOne() {
        assertEquals(-1L, DateUtils.parseToMillis("not a date"))
    }
}
