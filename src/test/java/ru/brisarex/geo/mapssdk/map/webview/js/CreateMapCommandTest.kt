package ru.brisarex.geo.mapssdk.map.webview.js

import org.junit.Assert.assertTrue
import org.junit.Test
import ru.brisarex.geo.mapssdk.MapViewConfig

class CreateMapCommandTest {

    /**
     * The page's createMap takes the centre as [longitude, latitude]; with the default start
     * options that is Moscow: longitude 37.6165, latitude 55.7505.
     */
    @Test
    fun defaultCentreIsSentAsLongitudeThenLatitude() {
        val script = CreateMapCommand(MapViewConfig(), "http://localhost/maps/api").script

        assertTrue(script, script.contains("center: [37.6165, 55.7505]"))
    }
}
