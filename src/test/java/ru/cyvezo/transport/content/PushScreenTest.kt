package ru.cyvezo.transport.content

import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import app.prefs.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import app.util.AppHelpers
import kotlinx.coroutines.runBlocking
import ru.cyvezo.transport.AppComponentImpl
import ru.cyvezo.transport.WorkerRegistry
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.ScreenTest
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.utils.MyFirebaseMessagingService
import ru.ps55.omka.R

/** Push at screen level: a message delivered to the messaging service as the system would, and what the user then sees. */
class PushScreenTest : ScreenTest() {
    private fun deliver(vararg data: Pair<String, String>) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))

    /** A news push while the app is closed posts a notification; tapping it starts the app on that article. */
    @Test
    fun newsPushNotificationOpensTheArticle() {
        signUp()
        deliver("gcm.n.e" to "1", "gcm.n.title" to "News", "gcm.n.body" to "Holiday timetable", "nid" to "3")
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Holiday timetable", posted.extras.getString("android.text"))

        val activity = Robolectric.buildActivity(NewMainActivity::class.java, shadowOf(posted.contentIntent).savedIntent).setup().get()
        await { activity.newsFragment?.isVisible == true && activity.newsFragment!!.requireView().findViewById<TextView>(R.id.newsTitle).text.isNotEmpty() }
        assertEquals("Holiday timetable", activity.newsFragment!!.requireView().findViewById<TextView>(R.id.newsTitle).text.toString())

        deliver("gcm.n.e" to "1", "gcm.n.title" to "Timetable", "nid" to "4") // a title and no body
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.any { it.extras.getString("android.title") == "Timetable" })
    }

    /** An operation push while the home screen is open shows the ready-operation notice there instead of a notification; it goes, text and all, once the operation is written, and a tap on it opens the card tab. */
    @Test
    fun operationPushOnHomeShowsTheReadyNotice() {
        val activity = startSignedIn()
        val home = activity.homeFragment!!
        assertEquals(View.GONE, home.operationMessageFrame.visibility) // nothing waits yet
        // the server pushes once a top-up of the card was paid and waits to be written
        val operation = JsonObject().apply {
            addProperty("id", 7); addProperty("number", "1234567890"); addProperty("sector", 0); addProperty("timeout", 60); addProperty("status", 1)
        }
        server.user(SessionStore.userId)!!.operations.add(operation)
        val push = arrayOf("gcm.n.e" to "1", "gcm.n.title" to "Top-up", "gcm.n.body" to "Ready to write", "oid" to "7", "number" to "1234567890")
        deliver(*push)
        await { home.operationMessageFrame.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.notificationOperationReady, 7, "123 456 789 0"), home.operationMessageText.text.toString())
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)

        operation.addProperty("status", 200) // written meanwhile: the next push withdraws the notice, its text with it
        deliver(*push)
        await { home.operationMessageFrame.visibility == View.GONE }
        assertFalse(home.operationMessageText.isShown)
        operation.addProperty("status", 1) // waiting again: a tap on the notice opens the card tab, where it is written
        deliver(*push)
        await { home.operationMessageFrame.visibility == View.VISIBLE }
        tap(home.operationMessageFrame)
        await { activity.transportCardFragment?.isVisible == true }
    }

    /** A news push while the main screen is open loads that news into the app's store. */
    @Test
    fun newsPushOnTheOpenMainScreenStoresThatNews() {
        startSignedIn()
        val registry = (app.generatedComponent() as AppComponentImpl).workerDependencyProvider.get() as WorkerRegistry
        val stored = { runBlocking { registry.newsWorker.createNewsWithMedia(0, 10, AppHelpers.appLanguage(), SessionStore.region, SessionStore.city) }.map { it.id } }
        server.publishedNews.add(JsonObject().apply {
            addProperty("id", 4); addProperty("title", "Night buses"); addProperty("description", "<p>From Friday.</p>")
            addProperty("created", "20261201090000"); addProperty("updated", "20261201090000"); addProperty("pinned", 0); addProperty("map", 0)
        })
        assertEquals(false, 4 in stored())
        deliver("nid" to "4")
        await { 4 in stored() }
    }
}
