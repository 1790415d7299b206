package androidx.activity

import android.content.Intent
import app.ui2.changeLanguage
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.activity.NewMainActivity
import stubs.server.StubServer

/** J23: a language picked in the profile is kept and the app starts again in it. */
@RunWith(RobolectricTestRunner::class)
class AppLanguageTest {
    private lateinit var server: StubServer
    private val locale = Locale.getDefault()

    @Before
    fun start() {
        server = StubServer().start()
        System.setProperty("api.url", server.url)
    }

    @After
    fun stop() {
        server.stop()
        Locale.setDefault(locale)
    }

    @Test
    fun pickedLanguageIsKeptAndTheAppRestartsInIt() {
        val activity = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
        while (shadowOf(activity).nextStartedActivity != null) Unit
        val other = if (j_2.m() == "ru") "en" else "ru"
        runBlocking { activity.changeLanguage(this, other) }
        assertEquals(other, j_2.m())
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(NewMainActivity::class.java.name, restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // the restarted app's contexts are wrapped in the stored language
        assertEquals(other, j_2.s(RuntimeEnvironment.getApplication()).resources.configuration.locales[0].language)

        // picking the same language again restarts nothing
        runBlocking { activity.changeLanguage(this, other) }
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
