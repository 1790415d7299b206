package androidx.activity

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.cyvezo.transport.utils.Settings

@RunWith(RobolectricTestRunner::class)
class AppLanguageTest {

    @Test
    fun chosenLanguageSurvivesAndLocalisesWrappedContexts() {
        val context: Context = RuntimeEnvironment.getApplication()
        j_2.t(context, "en")
        assertEquals("en", j_2.m())
        assertEquals("en", Settings.getString("settings", "language", null))
        assertEquals("en", j_2.s(context).resources.configuration.locales[0].language)
    }

}
