/*
 * Feeds end dates to the virtual card worker's cardExpDateValid and checks the status it gives for
 * each. Dates are built relative to the current time, so the test holds whenever it runs.
 */
package ru.cyvezo.transport.content

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus

/** A virtual card's end date as the server sends it: the "no limit" forms, expired, ending within a week, valid. */
@RunWith(RobolectricTestRunner::class)
class VirtualCardRulesTest {
    private lateinit var stand: Stand

    @Before
    fun setUp() {
        stand = Stand()
    }

    @After
    fun tearDown() = stand.stop()

    /**
     * Builds an end date the given number of days from now in the server's yyyyMMddHHmmss form, in
     * the default time zone; for example, -1 gives yesterday.
     */
    private fun inDays(days: Long) = SimpleDateFormat("yyyyMMddHHmmss").apply { timeZone = TimeZone.getDefault() }
        .format(Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days)))

    @Test
    fun expiryDateStates() {
        val worker = stand.registry.virtualCipurseCardWorker
        // An absent date, an empty one, zero, all zero digits and the epoch start all count as no
        // limit.
        for (none in listOf(null, "", "0", "00000000000000", "19700101000000")) {
            assertEquals(VirtualCardExpDateStatus.NO_LIMIT, worker.cardExpDateValid(none))
        }
        assertEquals(VirtualCardExpDateStatus.EXPIRED, worker.cardExpDateValid(inDays(-1)))
        // Three days falls inside the one-week window and reads as limited; thirty days is past it
        // and reads as available.
        assertEquals(VirtualCardExpDateStatus.LIMITED, worker.cardExpDateValid(inDays(3)))
        assertEquals(VirtualCardExpDateStatus.AVAILABLE, worker.cardExpDateValid(inDays(30)))
    }
}
