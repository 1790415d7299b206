/*
 * Checks the card widget with no virtual card on the phone, against Stand's stub server. The
 * configure screen is started for a widget id and must show its error and cancel. The update path
 * is driven by a broadcast to CardWidget after a binding is written into the regional preferences,
 * and it must drop that binding while the widget stays placed.
 */
package ru.cyvezo.transport.content

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.prefs.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.CardWidgetConfigureActivity
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.widget.CardWidget

/** The card widget without a card on the phone: its configure screen says so, and a stale binding is dropped. */
@RunWith(RobolectricTestRunner::class)
class WidgetJobTest {
    private lateinit var stand: Stand

    @Before
    fun setUp() {
        stand = Stand()
        // checkSession runs to completion before each test, so the region's settings are in place
        // when the widget code reads them.
        runBlocking { stand.registry.apiSessionWorker.checkSession() } // the region allows virtual cards
    }

    @After
    fun tearDown() = stand.stop()

    @Test
    fun configureWithoutCardsSaysSoAndLeavesTheWidgetUnplaced() {
        val intent = Intent(stand.app, CardWidgetConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
        val activity = Robolectric.buildActivity(CardWidgetConfigureActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.errorFrame).visibility)
        assertEquals(activity.getString(R.string.cardWidgetConfigNoCard), activity.findViewById<TextView>(R.id.errorText).text.toString())
        // A cancelled result tells the launcher not to keep the widget.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun updateDropsTheBindingOfACardNoLongerOnThePhone() {
        val manager = AppWidgetManager.getInstance(stand.app)
        val id = shadowOf(manager).createWidget(CardWidget::class.java, R.layout.card_widget)
        val prefs = stand.app.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), Context.MODE_PRIVATE)
        // A binding is stored as number|sector under card-widget-<id>; commit writes it
        // synchronously, so it is there before the broadcast.
        prefs.edit().putString("card-widget-$id", "1234567890|0").commit()
        stand.app.sendBroadcast(Intent(stand.app, CardWidget::class.java).setAction(CardWidget().cardStatusAction))
        // Idling the main looper lets the broadcast's receiver run before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(prefs.contains("card-widget-$id"))
        assertEquals(listOf(id), manager.getAppWidgetIds(ComponentName(stand.app, CardWidget::class.java)).toList())
    }
}
