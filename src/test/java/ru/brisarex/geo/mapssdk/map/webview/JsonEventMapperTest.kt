package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.brisarex.geo.mapssdk.map.event.MapStopEvent
import ru.brisarex.geo.mapssdk.map.event.MarkerClickEvent

class JsonEventMapperTest {

    private val adapter = Moshi.Builder().build().adapter(JsonEvent::class.java)

    /** A marker click posted by the page becomes a MarkerClickEvent with its id and position. */
    @Test
    fun markerClickFromPageJson() {
        val json = """{"type":"clickOnMarker","markerId":"m1","userInitiated":true,"coords":{"lat":55.75,"lng":37.61},"uiCoords":[10.0,20.0]}"""
        assertEquals(listOf(10.0, 20.0), adapter.fromJson(json)!!.screenCoords.toList())

        val event = JsonEventMapper().convert(adapter.fromJson(json)) as MarkerClickEvent

        assertEquals("m1", event.markerId)
        assertEquals(55.75, event.latitude, 0.0)
        assertEquals(37.61, event.longitude, 0.0)
    }

    /** A message without a known type falls through to MapStopEvent. */
    @Test
    fun unknownTypeFallsBackToStop() {
        val event = JsonEventMapper().convert(adapter.fromJson("""{"bearing":1.0}"""))

        assertTrue(event is MapStopEvent)
    }
}
