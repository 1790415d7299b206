/*
 * Checks that LocationEventBus turns its LocationSource on with the first subscriber and off with
 * the last, using a fake source that counts activations.
 */
package ru.brisarex.geo.mapssdk.eventbus

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.brisarex.geo.data.LocationSource
import ru.brisarex.geo.data.MapError
import ru.brisarex.geo.data.MapLocation

@RunWith(RobolectricTestRunner::class)
class LocationEventBusTest {
    /** The last subscriber leaving turns the location source off; a new subscriber turns it on again. */
    @Test
    fun lastUnsubscribe_deactivatesTheSource() {
        // Net activations: either activate overload adds one and deactivate takes one away, so 1
        // means on and 0 off.
        var active = 0
        val source = object : LocationSource {
            override fun activate(listener: (location: MapLocation) -> Unit) { active++ }
            override fun activate() { active++ }
            override fun deactivate() { active-- }
            override fun setMapErrorListener(listener: (error: MapError) -> Unit) {}
        }
        // The bus is given a handler on the main looper, which the test runs by idling the shadow
        // looper.
        val bus = LocationEventBus(Handler(Looper.getMainLooper()))
        bus.setLocationSource(source)
        val listener: (MapLocation) -> Unit = {}
        bus.subscribe(listener)
        assertEquals(1, active)
        bus.value = MapLocation.EMPTY
        shadowOf(Looper.getMainLooper()).idle() // the delivery takes the listener in
        bus.unsubscribe(listener)
        assertEquals(0, active)
        bus.subscribe(listener)
        assertEquals(1, active)
    }
}
