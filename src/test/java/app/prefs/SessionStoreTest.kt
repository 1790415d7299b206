/*
 * Checks how the session store handles the "settings" preferences. A PIN flag with no user id
 * reads as off and is removed together with its phrase. The device key "key" outlives a logout
 * while another region still holds an account id, and goes only with the last one.
 */
package app.prefs

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.cyvezo.transport.utils.SettingsKeys

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Region ids and the current group live on SessionStore beyond a single test, so they are
     * reset to one region afterwards.
     */
    @After
    fun leaveOneRegion() {
        SessionStore.regionIds = emptyList()
        SessionStore.regionGroup = 0
    }

    private fun settings() = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    @Test
    fun pinFlagWithoutUserIdIsStaleAndDropped() {
        settings().edit().putBoolean("pin-secure", true).putString("pin-phrase", "x").commit()
        assertFalse(SessionManager.isPinSecure())
        assertFalse(settings().contains("pin-secure"))
        assertFalse(settings().contains("pin-phrase"))
    }

    @Test
    fun logoutKeepsTheDeviceKeyWhileAnotherAccountRemains() {
        SessionStore.regionIds = listOf(1, 2)
        SessionStore.regionGroup = 1
        context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(1), 0).edit().putInt("id", 7).commit()
        context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(2), 0).edit().putInt("id", 9).commit()
        settings().edit().putString("key", "k").commit()

        // Region 1 is current and region 2 still holds id 9, so this logout must leave the key.
        SessionStore.SessionManager.clearSession()
        assertEquals("k", settings().getString("key", null))

        SessionStore.regionGroup = 2
        SessionStore.clearSession()
        assertNull(settings().getString("key", null))
    }
}
