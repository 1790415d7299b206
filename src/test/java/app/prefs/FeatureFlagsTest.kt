/*
 * Checks that FeatureFlags derives card modes, sectors, purchase flags, sections and favourite
 * limits from AppFeatures, which Gson parses from login JSON. FeatureFlags keeps this state across
 * tests, so tearDown returns it to the no-login state after each one.
 */
package app.prefs

import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.cyvezo.transport.api.models.app.AppFeatures

/** What the app offers follows the features the login reply carries. */
class FeatureFlagsTest {

    private fun login(json: String) = FeatureFlags.saveFeatures(Gson().fromJson(json, AppFeatures::class.java))

    @After
    fun tearDown() {
        FeatureFlags.saveFeatures(null)
        FeatureFlags.mapsAllowed = false
        FeatureFlags.newsAllowed = false
        FeatureFlags.setFaqAllowed(false)
    }

    @Test
    fun cardModesSectorsAndPaymentsComeFromTheLoginFeatures() {
        login(
            """{"card_mode":[1,2],"card_type":[1],"card_purchase":[1],
               "card_sector":[{"sector":3,"name":"Ticket"},{"sector":5,"name":"Purse"}]}"""
        )
        // card_mode [1,2] has no 0, so mode 0 is off while NFC modes 1 and 2 are on.
        assertFalse(FeatureFlags.hasCardMode0())
        assertTrue(FeatureFlags.hasNfcMode1())
        assertTrue(FeatureFlags.hasNfcMode2())
        assertTrue(FeatureFlags.hasAnyNfcCardMode())
        // The sectors keep the order of the JSON list.
        assertEquals(listOf(3, 5), FeatureFlags.getCardSectors().map { it.sector })
        assertTrue(FeatureFlags.isCardPurchase1())
        assertFalse(FeatureFlags.isCardPurchase0())
        assertEquals(1, FeatureFlags.cardPurchaseFlag)
    }

    @Test
    fun beforeAnyLoginEverythingIsOff() {
        assertFalse(FeatureFlags.isMainEnabled())
        assertFalse(FeatureFlags.isCardAllowedAny())
        assertTrue(FeatureFlags.getCardSectors().isEmpty())
        // Without features, even an empty list has no room for a favourite.
        assertFalse(FeatureFlags.hasFavoriteSpace(emptyList<Any>()))
    }

    @Test
    fun mapsNewsAndFaqNeedTheFeatureAndContent() {
        login("""{"maps":1,"news":0,"faq":1}""")
        // maps 1 alone is not enough, because the section also needs mapsAllowed. news 0 stays off
        // even with newsAllowed set.
        assertFalse(FeatureFlags.isMapsAllowed())
        FeatureFlags.mapsAllowed = true
        FeatureFlags.newsAllowed = true
        FeatureFlags.setFaqAllowed(true)
        assertTrue(FeatureFlags.isMapsAllowed())
        assertFalse(FeatureFlags.isNewsAllowed())
        assertTrue(FeatureFlags.isFeatureAllowed())
    }

    @Test
    fun favouritesStopAtTheLimit() {
        login("""{"favorite_list":1,"favorite_limit":2}""")
        assertTrue(FeatureFlags.hasFavoriteSpace(listOf("1")))
        // With favorite_limit 2, one favourite leaves room and two fill it.
        assertFalse(FeatureFlags.hasFavoriteSpace(listOf("1", "2")))
    }
}
