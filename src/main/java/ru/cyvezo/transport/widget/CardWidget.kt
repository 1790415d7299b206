/*
 * Draws home-screen widgets that show a saved virtual transport card, or an add-card button when
 * none is linked. A broadcast with the card status action makes onReceive look up every instance
 * of this widget and send them to onUpdate. For each widget id, onUpdate reads a stored card
 * number and sector from regional preferences and checks that the card still exists. It then
 * gathers name, colour and state from the injected card worker and passes them to
 * CardWidgetRenderer. The app locale is applied first, so the resource strings used as fallbacks
 * come out in the app's language.
 */
package ru.cyvezo.transport.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.Log
import androidx.activity.applyAppLanguage
import androidx.activity.getAppLanguage
import androidx.activity.toHexColor
import app.cards.CardWidgetRenderer
import app.coroutines.CoroutineUtils
import dagger.hilt.android.AndroidEntryPoint
import app.prefs.FeatureFlags
import app.prefs.Logging
import app.prefs.SessionStore
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker
import java.util.Locale
import javax.inject.Inject

@AndroidEntryPoint(AppWidgetProvider::class)
class CardWidget : Hilt_CardWidget() {

    /**
     * Custom intent action; only broadcasts carrying exactly this action, compared
     * case-sensitively, trigger a refresh in onReceive.
     */
    val cardStatusAction = "CARD_STATUS_UPDATE"

    /**
     * Supplies card numbers, profiles, colours and sector state descriptions for every widget
     * drawn in onUpdate.
     */
    @Inject
    lateinit var cardWorker: VirtualCipurseCardWorker

    override fun onEnabled(context: Context) {
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    }

    override fun onDisabled(context: Context) {
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The base receiver runs first, so Hilt has injected cardWorker before onUpdate is called
        // from here.
        super.onReceive(context, intent)
        try {
            // A null intent or null action makes equals return false, so such broadcasts are
            // ignored.
            if (!intent?.action.equals(cardStatusAction, false)) return
            val thisWidget = ComponentName(
                context!!.packageName,
                CardWidget::class.java.name
            )
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)

            // Refreshes every placed instance of this widget, not only the one that sent the
            // intent.
            onUpdate(context, appWidgetManager, appWidgetIds)
        } catch (e: Exception) {}
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        try {
            Log.d("widget_onReceive", "onReceive")
            try {
                // Locale changes go through the deprecated configuration API, so getString below
                // returns text in the app's chosen language. A failure here is swallowed and
                // drawing continues.
                context.applyAppLanguage()
                val config = Configuration()
                val newLoc = Locale(getAppLanguage())
                Locale.setDefault(newLoc)
                config.locale = newLoc
                context.resources.updateConfiguration(config, context.resources.displayMetrics)
            } catch (e: Exception) {}

            Log.d("widget_onReceive", "widget ACTION_UPDATE")
            val widgetIds = appWidgetIds.toList()
            Log.d("widget_onReceive", "IDS: $widgetIds")
            widgetIds.forEach { widgetId ->
                try {
                    //Проверяем, была ли транспортная карта добавлена в виджет
                    val groupName = SettingsKeys.getRegionalVCardGroupName(
                        SessionStore.regionGroup, SessionStore.region
                    )
                    // The stored value has the form "number|sector", e.g. "1234|2" gives
                    // ["1234","2"]. A missing key yields "", which splits to [""] of size 1 and so
                    // leads to the add-card button.
                    val vid = App.getContext().getSharedPreferences(groupName, Context.MODE_PRIVATE)
                        .getString("card-widget-$widgetId", "")?.split("|") ?: emptyList()

                    Log.d("widget_onReceive", "ID: $widgetId | CONFIG = $vid")

                    //Если нет информации о карте, отображаем кнопку добавления карты
                    if (vid.isEmpty() || vid.size < 2) {
                        CardWidgetRenderer.showAddCardButton(context, appWidgetManager, widgetId)
                        return@forEach
                    }

                    val cardNumber = vid[0]
                    // A non-numeric sector throws here, and the catch below logs it for this
                    // widget id only.
                    val sector = vid[1].toInt()

                    val cardStateDescription = cardWorker.getCardStateDescription(cardNumber, sector)

                    // Each of the user's cards is matched by number. A card whose number lookup
                    // throws counts as no match.
                    val cardId = cardWorker.getUserCardsList().firstOrNull { vid ->
                        try {
                            cardWorker.getCardNumber(vid) == cardNumber
                        } catch (_: Exception) {
                            false
                        }
                    }
                    // The stored card is no longer among the user's cards. Its preference entry is
                    // removed synchronously, so later updates go straight to the add-card button.
                    if (cardId == null) {
                        val editor = App.getContext().getSharedPreferences(
                            SettingsKeys.getRegionalVCardGroupName(
                                SessionStore.regionGroup, SessionStore.region
                            ), Context.MODE_PRIVATE
                        ).edit()
                        editor.remove("card-widget-$widgetId")
                        editor.commit()

                        //На случай, если карта удалена - показываем кнопку добавления
                        CardWidgetRenderer.showAddCardButton(context, appWidgetManager, widgetId)
                        return@forEach
                    }

                    Logging.log("widget_onReceive", "widgetId = $widgetId", false)
                    Logging.log("widget_onReceive", "vid = $cardId", false)

                    //Получаем профиль карты
                    var profile: CardProfile? = null
                    // Blocks the receiver thread until both profile calls finish. profile is read
                    // only after the block returns.
                    CoroutineUtils.runBlocking {
                        val profileId = cardWorker.getCardProfileInfo(cardId)

                        Logging.log("widget_onReceive", "profileId = $profileId", false)
                        profile = cardWorker.getCardProfile(profileId)

                        Logging.log("widget_onReceive", "profile = $profile", false)
                    }
                    val visualInfo = cardWorker.getCardVisualInfo(cardId)
                    // Title fallback order: the card's own visual name, then a non-empty profile
                    // name, then the generic virtual-card title.
                    val brandText = visualInfo.name.ifEmpty {
                                profile?.name?.ifEmpty {
                                    context.getString(R.string.appBarTitleVirtualCard)
                                } ?: context.getString(R.string.appBarTitleVirtualCard)
                            }
                    // The worker's colour gets a "#" prefix. Without one, the palette entry at
                    // visualInfo.color is used, e.g. 3 with eight colours picks entry 3. Zero,
                    // null or an out-of-range index falls back to entry 0. The catch applies the
                    // same palette rule.
                    val color = try {
                        val cardColor = cardWorker.getCardColor(cardId)
                        if (cardColor != null)
                            "#${cardColor.default}"
                        else {
                            val colorsId = visualInfo.color
                            val colorsList = App.getContext().resources.getIntArray(
                                R.array.virtual_card_colors
                            )

                            if (colorsId != null && colorsId > 0 && colorsId < colorsList.size)
                                "#" + colorsList[colorsId].toHexColor()
                            else
                                "#" + colorsList[0].toHexColor()
                        }
                    } catch (e: Exception) {
                        val colorsId = visualInfo.color
                        val colorsList = App.getContext().resources.getIntArray(
                            R.array.virtual_card_colors
                        )

                        if (colorsId != null && colorsId > 0 && colorsId < colorsList.size)
                            "#" + colorsList[colorsId].toHexColor()
                        else
                            "#" + colorsList[0].toHexColor()
                    }

                    // When exactly one sector is configured, no sector label is shown.
                    val stateName = if (FeatureFlags.getCardSectors().size != 1) {
                        // Counts configured sectors that have a non-null state description for
                        // this card.
                        val sectors = FeatureFlags.getCardSectors().map { it.sector }.mapNotNull {
                            cardWorker.getCardStateDescription(cardNumber, it)
                        }

                        // Имя сектора показываем, только если у карты несколько секторов
                        val profileSectors = if (sectors.size > 1) {
                            FeatureFlags.getCardSectors().firstOrNull {
                                it.sector == sector
                            }?.name
                        } else ""
                                // With several described sectors, the configured name of the
                                // stored sector is used, or the description's own sectorName if
                                // none matches. With one or none, the label is "".
                                profileSectors
                                        ?: cardStateDescription!!.sectorName

                    } else ""

                    // A null cardStateDescription throws here. The catch logs it and this widget
                    // is left undrawn.
                    CardWidgetRenderer.showCard(
                        context, appWidgetManager, widgetId, cardId, cardNumber, brandText, color,
                            stateName, cardStateDescription!!.stateDescription
                    )
                }
                catch (ex: Exception) {
                    Log.d("widget_onReceive", "$widgetId error: ${ex.message}")
                }
            }
        } catch (e: Exception) {}
        // Runs after all widgets are handled, even when drawing failed.
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }
}
