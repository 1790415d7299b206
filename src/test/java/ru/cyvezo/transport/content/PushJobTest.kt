package ru.cyvezo.transport.content

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.messaging.RemoteMessage
import androidx.activity.j_2
import app.prefs.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.NewsIconsViewModel
import ru.cyvezo.transport.utils.MyFirebaseMessagingService

/** A push message reaching the app's messaging service: the news badge on the open main screen (the notification: PushScreenTest). */
@RunWith(RobolectricTestRunner::class)
class PushJobTest {
    private lateinit var stand: Stand

    @Before
    fun setUp() {
        stand = Stand()
    }

    @After
    fun tearDown() = stand.stop()

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } })

    @Test
    fun newsPushWhileTheMainScreenIsOpenLoadsTheNewsAndLightsTheBadge() {
        val activity = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
        awaitMain { SessionStore.city != 0 } // the start has loaded the region's cities
        val stored = { runBlocking { stand.registry.newsWorker.createNewsWithMedia(0, 10, j_2.m(), SessionStore.region, SessionStore.city) }.map { it.id } }
        assertEquals(emptyList<Int>(), stored())
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(message("nid" to "3"))
        awaitMain { 3 in stored() }
        val badge = ViewModelProvider(activity)[NewsIconsViewModel::class.java]
        awaitMain { badge.isVisible.value == true }
    }
}
