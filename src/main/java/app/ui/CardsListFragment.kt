/*
 * Builds the card picker shown by both widget configuration activities and turns a tap on a card
 * into widget setup. The hosting activity decides which card list feeds the adapter, and the click
 * handler checks the host type again to choose a path. For the ordinary widget host, the card
 * number is stored on the activity and its sectors are either loaded or applied at once. For the
 * shortcut host, the number is saved in region-scoped preferences, the matching virtual card is
 * looked up, a colour is chosen and the shortcut widget is drawn before the activity returns its
 * result.
 */
package app.ui

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.CardWidgetAdapter
import app.cards.CardWidgetRenderer
import app.cards.WidgetCardInfo
import app.coroutines.CoroutineUtils
import app.prefs.Logging
import app.prefs.SessionStore
import app.ui2.finishWidgetConfigCoroutine
import app.ui2.WidgetSectorsLoader
import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.CardWidgetConfigureActivity
import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.ps55.omka.R

class CardsListFragment : HiltFragmentBaseE() {
    lateinit var adapter: CardWidgetAdapter
    lateinit var recyclerView: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_virtual_cards_list, container, false)
        // Any host that is not the shortcut activity is cast to CardWidgetConfigureActivity, so a
        // third host type fails here with a ClassCastException.
        val cardWidgetAdapter: CardWidgetAdapter
        val fragmentActivity = activity
        if (fragmentActivity is CardWidgetShortcutConfigureActivity) {
            val requireContext = requireContext()
            val widgetCards = (activity as CardWidgetShortcutConfigureActivity).widgetCards
            cardWidgetAdapter = CardWidgetAdapter(requireContext, widgetCards)
        } else {
            val requireContext2 = requireContext()
            val cardList = (activity as CardWidgetConfigureActivity).cardList
            cardWidgetAdapter = CardWidgetAdapter(requireContext2, cardList)
        }
        adapter = cardWidgetAdapter
        recyclerView = view.findViewById(R.id.cardsList)
        recyclerView.setLayoutManager(LinearLayoutManager(requireContext()))
        recyclerView.setAdapter(adapter)
        // The two host checks below are separate ifs, not an else chain, and each runs only for
        // its own activity type.
        adapter.onItemClick = onItemClick@{ cardInfo: WidgetCardInfo ->
            val sectors = cardInfo.sectors
            val number = cardInfo.number
            if (activity is CardWidgetConfigureActivity) {
                val cardWidgetConfigureActivity = activity as CardWidgetConfigureActivity
                cardWidgetConfigureActivity.selectedCardNumber = number
                // Several sectors go to WidgetSectorsLoader in the activity's scope and a single
                // sector is applied at once; an empty sector list makes first() throw
                // NoSuchElementException.
                if (sectors.size > 1) {
                    CoroutineUtils.launch(app.util.AppHelpers.scope(cardWidgetConfigureActivity)) {
                        WidgetSectorsLoader(
                            cardWidgetConfigureActivity,
                            sectors
                        ).load()
                    }
                } else {
                    cardWidgetConfigureActivity.applySector(sectors.first().sector)
                }
            }
            if (activity is CardWidgetShortcutConfigureActivity) {
                val shortcutConfigureActivity = activity as CardWidgetShortcutConfigureActivity
                shortcutConfigureActivity.selectedCardNumber = number
                sectors.first().sector
                try {
                    val appWidgetManager = AppWidgetManager.getInstance(shortcutConfigureActivity)
                    // A null or empty number leaves the handler without saving anything, finishing
                    // or setting a result.
                    if (shortcutConfigureActivity.selectedCardNumber.isNullOrEmpty()) {
                        return@onItemClick
                    }
                    val regionalVCardGroupName = SettingsKeys.getRegionalVCardGroupName(
                        SessionStore.session.regionGroup,
                        SessionStore.session.region
                    )
                    val editor = App.getContext()
                        .getSharedPreferences(regionalVCardGroupName, 0)
                        .edit()
                    // The key carries the widget id, so each placed shortcut keeps its own card
                    // number, e.g. widget 42 is stored under card-widget-shortcut-42; commit()
                    // writes synchronously before the card lookup starts.
                    editor.putString(
                        "card-widget-shortcut-" + shortcutConfigureActivity.appWidgetId,
                        shortcutConfigureActivity.selectedCardNumber.toString()
                    )
                    editor.commit()
                    // A card whose number cannot be read counts as a non-match instead of ending
                    // the search; when nothing matches, virtualId is null.
                    val virtualId = shortcutConfigureActivity.cardWorker.getUserCardsList().firstOrNull {
                        try {
                            shortcutConfigureActivity.cardWorker
                                .getCardNumber(it) == shortcutConfigureActivity.selectedCardNumber
                        } catch (_: Exception) {
                            false
                        }
                    }
                    Logging.log("CWIDGET", "vid = $virtualId", false)
                    // An empty holder is passed to the finishing coroutine and is not read again
                    // in this handler.
                    val cardProfileHolder = Ref.ObjectRef<CardProfile?>()
                    CoroutineUtils.runBlocking {
                        finishWidgetConfigCoroutine(
                            shortcutConfigureActivity,
                            virtualId,
                            cardProfileHolder
                        )
                    }
                    // With no matching card the !! throws here, and the outer catch only logs it,
                    // so the activity stays open.
                    val cardVisualInfo = shortcutConfigureActivity.cardWorker.getCardVisualInfo(virtualId!!)
                    // Without a stored card colour the colour index from the visual info picks an entry of the palette
                    val color: String = try {
                        val cardColor = shortcutConfigureActivity.cardWorker.getCardColor(virtualId)
                        if (cardColor != null) {
                            "#" + cardColor.default
                        } else {
                            val colorIndex = cardVisualInfo.color
                            val virtualCardColors = App.getContext().resources
                                .getIntArray(R.array.virtual_card_colors)
                            // Index 0, null and out-of-range indices all end on palette entry 0;
                            // with a five-colour palette, index 3 picks entry 3 and index 7 falls
                            // back to entry 0.
                            if (colorIndex != null && (colorIndex > 0 && colorIndex < virtualCardColors.size)) {
                                "#" + app.util.AppHelpers.hex(virtualCardColors[colorIndex])
                            } else {
                                "#" + app.util.AppHelpers.hex(virtualCardColors[0])
                            }
                        }
                    } catch (e: Exception) {
                        // Reached when reading the stored card colour throws, and it makes the
                        // same palette choice from the visual info.
                        val colorIndex = cardVisualInfo.color
                        val virtualCardColors = App.getContext().resources
                            .getIntArray(R.array.virtual_card_colors)
                        if (colorIndex != null && (colorIndex > 0 && colorIndex < virtualCardColors.size)) {
                            "#" + app.util.AppHelpers.hex(virtualCardColors[colorIndex])
                        } else {
                            "#" + app.util.AppHelpers.hex(virtualCardColors[0])
                        }
                    }
                    CardWidgetRenderer.showCardShortcut(
                        shortcutConfigureActivity,
                        appWidgetManager,
                        shortcutConfigureActivity.appWidgetId,
                        virtualId,
                        shortcutConfigureActivity.selectedCardNumber!!,
                        color
                    )
                    val intent = Intent()
                    intent.putExtra(
                        "appWidgetId",
                        shortcutConfigureActivity.appWidgetId
                    )
                    // -1 is Activity.RESULT_OK, and the appWidgetId extra tells the host which
                    // widget this configuration belongs to.
                    shortcutConfigureActivity.setResult(-1, intent)
                    shortcutConfigureActivity.finish()
                } catch (e: Exception) {
                    // Any failure in the shortcut path ends here, logged under the CWIDGET tag
                    // with no result set.
                    Logging.log("CWIDGET", "shortcut configure error: $e", false)
                }
            }
        }
        setHasOptionsMenu(true)
        return view
    }
}
