/*
 * Draws app widgets that each show a shortcut to one virtual transport card. A broadcast with the
 * status-update action makes onReceive collect every widget id of this provider and rerun onUpdate
 * for all of them. onUpdate first applies the app language to the context's resources. For each
 * widget it then reads the card number saved under a per-widget key in the regional card
 * preferences group and finds the card with that number among the worker's user cards. It loads
 * the card's profile, picks a background color and passes the result to the renderer. A widget
 * with no saved number, or whose card is gone, gets the card selection prompt instead.
 */
package ru.cyvezo.transport.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.util.Log
import app.util.AppHelpers
import app.cards.CardWidgetRenderer
import app.coroutines.CoroutineUtils
import dagger.hilt.android.AndroidEntryPoint
import java.util.Locale
import javax.inject.Inject
import app.prefs.Logging
import app.prefs.SessionStore
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker

@AndroidEntryPoint
class CardShortcutWidget : Hilt_CardShortcutWidget() {

    @Inject
    lateinit var cardWorker: VirtualCipurseCardWorker

    /**
     * Custom broadcast action that forces a redraw of every placed widget; matched
     * case-sensitively in onReceive.
     */
    private val statusUpdateAction = "CARD_STATUS_UPDATE"

    override fun onEnabled(context: Context) {
    }

    override fun onDisabled(context: Context) {
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Runs before the custom check so the base class still handles the standard widget
        // broadcasts, including the ones that reach onUpdate.
        super.onReceive(context, intent)
        try {
            // A null intent or action compares as false here, so such broadcasts are ignored.
            if (intent?.action.equals(statusUpdateAction, false)) {
                // A null context throws here, and the empty catch below swallows it with no
                // redraw.
                val packageName = context!!.packageName
                val component = ComponentName(packageName, CardShortcutWidget::class.java.getName())
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // If no widgets are placed this is an empty array, and onUpdate then only applies
                // the language.
                val ids = appWidgetManager.getAppWidgetIds(component)
                onUpdate(context = context, appWidgetManager, appWidgetIds = ids)
            }
        } catch (e: Exception) {
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        try {
            // If even this debug log throws, the update is skipped for every widget.
            Log.d("widget_onReceive", "onReceive")
        } catch (e: Exception) {
            return
        }
        try {
            //Setup Widget Language
            AppHelpers.localizedContext(context)
            val config = Configuration()
            val locale = Locale(AppHelpers.appLanguage())
            // This changes the process-wide default locale, not only this widget's resources,
            // before the renderer builds the views.
            Locale.setDefault(locale)
            config.locale = locale
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
        } catch (e: Exception) {
        }

        // Перебираем список идентификаторов виджета
        for (appWidgetId in appWidgetIds) {
            //Render shortcut
            try {
                //Get Current Widget Shortcut Settings
                var cipurseCardId: String? = null
                var backgroundColor: String = ""
                try {
                    // read card number from preferences to show current available card
                    val cardsGroupName = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
                    // The key includes the widget id, so widget 17 reads "card-widget-shortcut-17"
                    // and each widget can point at a different card.
                    val widgetCardNumberKey = "card-widget-shortcut-" + appWidgetId
                    // A missing key yields the empty default, so absent and blank entries both end
                    // up at the prompt below.
                    val widgetCardNumber: String? = App.getContext().getSharedPreferences(cardsGroupName, Context.MODE_PRIVATE).getString(widgetCardNumberKey, "")
                    if (widgetCardNumber.isNullOrEmpty()) {
                        CardWidgetRenderer.showShortcutSelectPrompt(context, appWidgetManager, appWidgetId)
                        continue
                    }

                    var currentCardId: String? = null
                    for (cardId in cardWorker.getUserCardsList()) {
                        // If reading one card's number fails, that card is treated as a non-match
                        // and the scan goes on.
                        val cardNumber: String? = try { cardWorker.getCardNumber(cardId) } catch (_: Exception) { null }
                        if (cardNumber == widgetCardNumber) {
                            currentCardId = cardId
                            break
                        }
                    }
                    if (currentCardId == null) {
                        // the stored card no longer exists: forget it and ask for a new one
                        val cardNumberKey = "card-widget-shortcut-" + appWidgetId
                        val editor: SharedPreferences.Editor = App.getContext().getSharedPreferences(cardsGroupName, Context.MODE_PRIVATE).edit()
                        editor.remove(cardNumberKey)
                        // commit writes synchronously, so the key is already gone when the prompt
                        // is shown.
                        editor.commit()

                        CardWidgetRenderer.showShortcutSelectPrompt(context, appWidgetManager, appWidgetId)
                        continue
                    }

                    // load and log the card profile
                    var cardProfile: CardProfile? = null
                    // Blocks the broadcast thread until both suspend lookups finish. The profile
                    // is only logged and is not passed to the renderer.
                    CoroutineUtils.runBlocking {
                        val profileId: Int = cardWorker.getCardProfileInfo(currentCardId!!)
                        Logging.logger.log("widget_onReceive", "profileId = " + profileId, false)
                        cardProfile = cardWorker.getCardProfile(profileId)
                        Logging.logger.log("widget_onReceive", "profile = " + cardProfile, false)
                    }

                    cipurseCardId = currentCardId

                    val cardVisualInfo = cardWorker.getCardVisualInfo(cipurseCardId)
                    try {
                        //Get card color
                        val cardColor = cardWorker.getCardColor(cipurseCardId)
                        // A stored card color wins. Otherwise the card's custom color index picks
                        // an entry from the resource color array.
                        backgroundColor = if (cardColor != null) {
                            "#" + cardColor.default
                        } else {
                            val customBgColor = cardVisualInfo.color
                            val defaultCustomColors = App.getContext().resources.getIntArray(R.array.virtual_card_colors)
                            // Index 0, null or out-of-range values all fall back to entry 0. With
                            // six colors, index 3 gives entry 3, while 6 gives entry 0.
                            if (customBgColor != null && (customBgColor > 0 && customBgColor < defaultCustomColors.size)) {
                                "#" + AppHelpers.hex(defaultCustomColors.get(customBgColor))
                            } else {
                                "#" + AppHelpers.hex(defaultCustomColors.get(0))
                            }
                        }
                    } catch (e: Exception) {
                        // Same palette fallback for when getCardColor throws, so the widget still
                        // gets a color.
                        val customBgColor = cardVisualInfo.color
                        val defaultCustomColors = App.getContext().resources.getIntArray(R.array.virtual_card_colors)
                        backgroundColor = if (customBgColor != null && (customBgColor > 0 && customBgColor < defaultCustomColors.size)) {
                            "#" + AppHelpers.hex(defaultCustomColors.get(customBgColor))
                        } else {
                            "#" + AppHelpers.hex(defaultCustomColors.get(0))
                        }
                    }
                    CardWidgetRenderer.showCardShortcut(context, appWidgetManager, appWidgetId, cipurseCardId, widgetCardNumber, backgroundColor)
                } catch (e: Exception) {
                    // A failure in one widget is logged with its id, and the loop moves on to the
                    // next widget.
                    Log.d("widget_onReceive", appWidgetId.toString() + " error: " + e.message)
                    continue
                }
            } catch (e: Exception) {
                // Reaching this handler stops the loop, so any remaining widget ids are not
                // redrawn in this pass.
                return
            }
        }
    }
}
