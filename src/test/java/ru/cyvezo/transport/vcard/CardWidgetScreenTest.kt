package ru.cyvezo.transport.vcard

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import app.ui2.WidgetSectorsLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.activity.CardWidgetConfigureActivity
import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.widget.CardShortcutWidget
import ru.cyvezo.transport.widget.CardWidget
import ru.ps55.omka.R

/** The card widget set up with the user's virtual card on the phone. */
class CardWidgetScreenTest : VirtualCardTest() {
    /** The widgets [configure] sees, with the launcher's placed widget [id]: Robolectric keeps widgets per AppWidgetManager instance, a phone in one service. */
    private fun widgets(configure: Activity, id: Int, provider: Class<*>) =
        shadowOf(AppWidgetManager.getInstance(configure)).apply { putWidgetInfo(id, AppWidgetProviderInfo().also { it.provider = ComponentName(app, provider) }) }

    private fun RecyclerView.tapRow(row: Int) = tap(findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.clicker))

    /** The launcher places the widget and starts its configure screen: the user picks the card, and the widget shows it. */
    @Test
    fun placedWidgetIsSetUpWithTheCardOnThePhone() {
        val vid = cardOnPhone()
        val number = server.user(SessionStore.userId)!!.cards.single()["number"].asString
        val manager = AppWidgetManager.getInstance(app)
        val widgetId = shadowOf(manager).createWidget(CardWidget::class.java, R.layout.card_widget)
        val configure = start(CardWidgetConfigureActivity::class.java, Intent(app, CardWidgetConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        val widgets = widgets(configure, widgetId, CardWidget::class.java)
        await { configure.pendingAction?.isVisible == true }
        assertFalse(configure.findViewById<View>(R.id.buttonClose).isShown) // no error, no close button
        assertEquals(listOf(vid), configure.cardList.map { it.vid }) // the card with its one sector that has a state (the first)
        configure.pendingAction!!.recyclerView.tapRow(0)
        assertTrue(configure.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(configure).resultCode)
        val prefs = app.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), Context.MODE_PRIVATE)
        assertEquals("$number|${FeatureFlags.getCardSectors().first().sector}", prefs.getString("card-widget-$widgetId", null))
        val widget = widgets.getViewFor(widgetId)
        assertEquals(number.replace(Regex("..."), "$0 "), widget.findViewById<TextView>(R.id.number).text.toString())
        assertEquals(View.VISIBLE, widget.findViewById<View>(R.id.card).visibility) // the card, not the "select a card" button
    }

    /** The system recreates the configure screen while a card's sector list is open: it comes back with the card list. */
    @Test
    fun recreatedWithTheSectorListOpen_showsTheCardList() {
        cardOnPhone()
        val widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CardWidget::class.java, R.layout.card_widget)
        val configure = start(CardWidgetConfigureActivity::class.java, Intent(app, CardWidgetConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        await { configure.pendingAction?.isVisible == true }
        WidgetSectorsLoader(configure, configure.cardList.single().sectors).load()
        await { configure.currentFragment?.isVisible == true }
        val again = recreate(configure)
        await { again.pendingAction?.isVisible == true }
    }

    /** The shortcut widget's configure screen lists the card too; the picked card's number goes on the widget, whose tap opens fast pay. */
    @Test
    fun placedShortcutWidgetIsSetUpWithTheCardOnThePhone() {
        val vid = cardOnPhone()
        val number = server.user(SessionStore.userId)!!.cards.single()["number"].asString
        val manager = AppWidgetManager.getInstance(app)
        val widgetId = shadowOf(manager).createWidget(CardShortcutWidget::class.java, R.layout.card_widget_shortcut)
        val configure = start(CardWidgetShortcutConfigureActivity::class.java, Intent(app, CardWidgetShortcutConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        val widgets = widgets(configure, widgetId, CardShortcutWidget::class.java)
        await { configure.regionMapBinding?.isVisible == true }
        assertFalse(configure.findViewById<View>(R.id.buttonClose).isShown)
        configure.regionMapBinding!!.recyclerView.tapRow(0)
        assertEquals(Activity.RESULT_OK, shadowOf(configure).resultCode)
        val prefs = app.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), Context.MODE_PRIVATE)
        assertEquals(number, prefs.getString("card-widget-shortcut-$widgetId", null))
        val widget = widgets.getViewFor(widgetId)
        assertEquals(number.replace(Regex("..."), "$0 "), widget.findViewById<TextView>(R.id.number).text.toString())
        widget.findViewById<View>(R.id.frameClicker).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(FastPayActivity::class.java.name, opened.component!!.className)
        assertEquals(vid, opened.getStringExtra("shortcut"))
    }
}
