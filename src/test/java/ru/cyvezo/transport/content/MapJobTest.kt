/*
 * Runs the region and map view models against the stub server from Stand, on an activity that
 * serves only as their ViewModelStoreOwner. RegionMapViewModel.update fetches regions and their
 * cities, picks the first of each and writes the city into SessionStore. MapFragmentViewModel then
 * builds the city's map from what was stored, so it has to be created after the update finishes.
 * Both tests wait with awaitMain, which runs the main looper between polls.
 */
package ru.cyvezo.transport.content

import androidx.lifecycle.ViewModelProvider
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import app.ui.MapState
import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity
import ru.cyvezo.transport.fragment.MapFragmentViewModel
import ru.cyvezo.transport.fragment.RegionMapViewModel

/** Regions and cities from the server; the city's map (groups, features, tags) stored in Room and filtered by feature. */
@RunWith(RobolectricTestRunner::class)
class MapJobTest {
    private lateinit var stand: Stand

    @Before
    fun setUp() {
        stand = Stand()
    }

    @After
    fun tearDown() = stand.stop()

    @Test
    fun regionsCitiesAndTheCitysPointsFilteredByFeature() {
        val activity = Robolectric.buildActivity(CardWidgetShortcutConfigureActivity::class.java).create().get()
        val regions = ViewModelProvider(activity)[RegionMapViewModel::class.java]
        regions.update()
        awaitMain { regions.loading.value == false && regions.maps.value != null }
        assertEquals(listOf("Region 55", "Region 43"), regions.regions.value!!.map { it.name })
        assertEquals("Region 55", regions.regionName.value)
        assertEquals(listOf("City"), regions.maps.value!!.map { it.name })
        assertEquals("City", regions.cityName.value)
        // Stand starts with city 0, so reading 1 here shows that the update stored the chosen
        // city.
        assertEquals(1, SessionStore.city)
        assertTrue(FeatureFlags.mapsAllowed)

        // The map screen reads the stored map, not the server.
        stand.server.stop()
        val map = ViewModelProvider(activity)[MapFragmentViewModel::class.java]
        awaitMain { map.selectedMapItem.value != null }
        val item = map.selectedMapItem.value!!
        assertEquals(listOf("Sales points"), item.groups.map { it.name })
        assertEquals(listOf("Card sale", "Top-up"), item.features.map { it.name })
        assertEquals(setOf("Central kiosk", "Station kiosk"), item.tags.map { it.name }.toSet())

        // Choosing the Top-up feature narrows the tags: of the two kiosks only Station kiosk
        // stays, and its feature list is [2].
        map.addFeature(item.features.first { it.name == "Top-up" })
        awaitMain { map.selectedMapItem.value!!.tags.size == 1 }
        assertEquals("Station kiosk", map.selectedMapItem.value!!.tags.single().name)
        assertEquals(listOf(2), map.selectedMapItem.value!!.tags.single().features)
    }

    /** With no map stored for the region, the list finishes loading, empty. */
    @Test
    fun regionWithoutMaps_listLoadsEmpty() {
        // Nothing updates the region here, so Stand's city 0 stays and no map is stored; the list
        // still reaches Success, with an empty list.
        val activity = Robolectric.buildActivity(CardWidgetShortcutConfigureActivity::class.java).create().get()
        val map = ViewModelProvider(activity)[MapFragmentViewModel::class.java]
        awaitMain { map.listState.value == MapState.Success }
        assertEquals(emptyList<Any>(), map.mapListItems.value)
    }
}
