/*
 * Lets the user pick one of their virtual cards and one of its sectors for a home-screen card
 * widget. onCreate reads the widget id from the launching intent. It then builds cardList from the
 * user's cards that have a number and at least one sector with a state description. It shows
 * either an error frame or a CardsListFragment. applySector needs selectedCardNumber to be set
 * first; it saves "number|sector" in region-specific shared preferences, renders the widget
 * through CardWidgetRenderer and finishes with RESULT_OK. Until then the result stays
 * RESULT_CANCELED, and pendingAction and currentFragment decide whether back returns to the card
 * list or closes the screen.
 */
package ru.cyvezo.transport.activity

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.util.AppHelpers
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import app.prefs.FeatureFlags
import app.prefs.Logging
import app.prefs.SessionStore
import app.ui.CardsListFragment
import app.ui.VirtualCardsListFragment2
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.card.CardSectorItem
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker
import app.cards.CardWidgetRenderer
import app.cards.WidgetCardInfo

class CardWidgetConfigureActivity : Hilt_CardWidgetConfigureActivity() {

    /**
     * Stays invalid unless the launching intent carries EXTRA_APPWIDGET_ID, in which case onCreate
     * finishes at once.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Rebuilt in every onCreate; each entry has a non-empty number, at least one sector with a
     * state description, and a resolved colour.
     */
    val cardList = ArrayList<WidgetCardInfo>()
    /**
     * applySector returns without saving or rendering while this is null or empty.
     */
    var selectedCardNumber: String? = null
    private var selectedSector: Int? = null
    /**
     * The card list fragment last placed by goToWidgetList; a back step from the sector list shows
     * this same instance again instead of a fresh one.
     */
    var pendingAction: CardsListFragment? = null
    /**
     * While this is non-null and visible, back and the toolbar's home item return to the card list
     * instead of finishing.
     */
    var currentFragment: VirtualCardsListFragment2? = null
    
    // Toolbar
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: TextView
    private lateinit var toolbarSubtitle: TextView
    /**
     * Filled by the offline city name observer; an empty value makes setToolbarText hide the
     * subtitle view.
     */
    var defaultSubtitle = ""
    @Inject
    lateinit var cardWorker: VirtualCipurseCardWorker
    private val regionMapViewModel: RegionMapViewModel by viewModels()

    override fun attachBaseContext(newBase: Context?) {
        // A null base context throws here before the activity is attached.
        val context = AppHelpers.localizedContext(newBase!!)
        super.attachBaseContext(context)

        // Keep the font scale fixed at 1.0 regardless of the system setting
        val resources = context.resources

        // A copy is changed, so only this activity's override configuration gets the fixed font
        // scale.
        val configuration = Configuration(resources?.configuration)
        configuration.fontScale = 1f
        applyOverrideConfiguration(configuration)
    }

    override fun onBackPressed() {
        val fragment = currentFragment
        if (fragment != null && fragment.isVisible) {
            goToWidgetList(true)
            return
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // No fragment is restored: the sector list takes its sectors in its constructor, and the
        // card list is built anew below.
        super.onCreate(null)
        
        // All selection state is reset so a recreated activity starts from an empty selection.
        cardList.clear()
        appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
        selectedCardNumber = null
        selectedSector = null
        // Set first so that any early finish, including the invalid id case below, reports the
        // configuration as cancelled to the widget host.
        setResult(RESULT_CANCELED)
        setContentView(R.layout.card_widget_configure)

        Logging.log("widget_onReceive", "config start  " + appWidgetId, false)
        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )

            Logging.log("widget_onReceive", "extra EXTRA_APPWIDGET_ID " + appWidgetId, false)
        }
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        Logging.log("widget_onReceive", "config " + appWidgetId, false)

        toolbar = findViewById<Toolbar>(R.id.mainToolbar)
        toolbarTitle = toolbar.findViewById(R.id.ToolbarTitleTextView)
        toolbarSubtitle = toolbar.findViewById(R.id.ToolbarCityTextView)

        val errorFrame = findViewById<View>(R.id.errorFrame)
        val errorText = findViewById<TextView>(R.id.errorText)
        val closeButton = findViewById<Button>(R.id.buttonClose)
        // Only rewrites the toolbar while the error frame is shown; when the card list is shown,
        // the new subtitle is picked up at the next goToWidgetList call.
        regionMapViewModel.offlineCityName.observe(this) { name ->
            defaultSubtitle = name ?: ""
            if (errorFrame.visibility == View.VISIBLE) {
                setToolbarText(getString(R.string.cardWidgetConfigSelectCardTitle), defaultSubtitle)
            }
        }
        regionMapViewModel.updateOfflineCityName()
        closeButton.setOnClickListener { finish() }
        // Hidden until the card scan below finds no usable card.
        errorFrame.visibility = View.GONE

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false) // the screen's title is the toolbar's title text view, not the action bar's title
        window.setBackgroundDrawableResource(R.color.solidWhiteBackgroundColor)

        val actionBar = supportActionBar
        actionBar?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    this,
                    R.color.actionBarWhiteBackgroundColor
                )
            )
        )
        window.setStatusBarColor(
            ContextCompat.getColor(
                this,
                R.color.statusBarWhiteBackgroundColor
            )
        )

        // Dark status bar icons, to stay readable on the white status bar colour set above.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
        toolbar.visibility = View.VISIBLE

        cardList.clear()
        val userCardsList: List<String> = this.cardWorker.getUserCardsList()
        val availableSectors = FeatureFlags.getCardSectors()
        // Every failure skips just that card. A throwing or empty card number skips it, and so
        // does any exception while probing sectors, even after some sectors matched. For example,
        // with configured sectors 1 and 2 where only sector 2 has a state description, the card is
        // kept with sectors = [2].
        for (cardId in userCardsList) {
            val cardNumber = try {
                cardWorker.getCardNumber(cardId)
            } catch (_: Exception) {
                continue
            }

            if (cardNumber.isNullOrEmpty()) {
                continue
            }

            val sectors = ArrayList<CardSectorItem>()
            try {
                for (sector in availableSectors) {
                    if (cardWorker.getCardStateDescription(cardNumber, sector.sector) != null) {
                        sectors.add(sector)
                    }
                }
            } catch (_: Exception) {
                continue
            }

            if (sectors.isEmpty()) {
                continue
            }

            var cardProfile: CardProfile? = null
            try {
                // Blocks the calling thread until the profile is loaded; a failure here drops the
                // card through the catch below.
                runBlocking {
                    cardProfile = cardWorker.getCardProfile(cardWorker.getCardProfileInfo(cardId))
                }

                val info = this.cardWorker.getCardVisualInfo(cardId)
                // The card's own colour is prefixed with "#". If it throws or is null, the palette
                // index from the visual info is used. Only an index from 1 to size-1 picks its own
                // entry: with a five-colour palette, index 3 gives colors[3], while 0, 7 or null
                // give colors[0].
                val cardColor = try {
                    this.cardWorker.getCardColor(cardId)?.let { "#" + it.default }
                } catch (_: Exception) {
                    null
                } ?: run {
                    val colorIndex = info.color
                    val colors = App.getContext()
                        .resources.getIntArray(R.array.virtual_card_colors)
                    if (colorIndex != null && colorIndex > 0 && colorIndex < colors.size) {
                        "#${AppHelpers.hex(colors[colorIndex])}"
                    } else {
                        "#${AppHelpers.hex(colors[0])}"
                    }
                }
                // Reached only if profile, visual info and colour all succeed; otherwise the empty
                // catch drops the card silently.
                this.cardList.add(
                    WidgetCardInfo(
                        vid = cardId,
                        number = cardNumber,
                        name = info.name,
                        sectors = sectors,
                        color = cardColor,
                        profile = cardProfile
                    )
                )
            } catch (_: Exception) {
            }
        }
        // The error text depends on FeatureFlags.hasNfcMode2().
        if (cardList.isEmpty()) {
            errorFrame.visibility = View.VISIBLE
            errorText.text = getString(
                if (FeatureFlags.hasNfcMode2()) {
                    R.string.cardWidgetConfigNoCard
                } else {
                    R.string.cardWidgetConfigNoHceRegion
                }
            )
            setToolbarText(
                getString(R.string.cardWidgetConfigSelectCardTitle),
                defaultSubtitle
            )
        } else {
            goToWidgetList(false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The superclass result is returned unchanged, while the home item additionally runs the
        // back handling.
        val result = super.onOptionsItemSelected(item)
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return result
    }
    
    /**
     * Removes any sector fragment with a state-loss-tolerant commit and clears currentFragment, so
     * a later back press finishes. It records the shown list in pendingAction and restores the
     * select-card title. Only isBack reuses the previous list; false always builds a new
     * CardsListFragment.
     */
    private fun goToWidgetList(isBack: Boolean) {
        lifecycleScope.launch {
            // Going back reuses the card list shown before
            val fragment = if (isBack) pendingAction ?: CardsListFragment() else CardsListFragment()
            currentFragment?.let {
                supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            }
            currentFragment = null
            pendingAction = fragment
            setToolbarText(getString(R.string.cardWidgetConfigSelectCardTitle), defaultSubtitle)
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit()
        }
    }
    
    /**
     * A null title is shown as empty text; an empty subtitle hides the subtitle view rather than
     * showing a blank line.
     */
    fun setToolbarText(title: String?, subtitle: String) {
        toolbarTitle.text = title
        toolbarTitle.visibility = View.VISIBLE
        toolbarTitle.setTextColor(
            ContextCompat.getColor(
                App.getContext(),
                R.color
                    .appToolbarTitleUnclickableColor
            )
        )


        if (subtitle.isEmpty()) {
            toolbarSubtitle.visibility = View.GONE
        } else {
            toolbarSubtitle.visibility = View.VISIBLE
            toolbarSubtitle.text = subtitle
        }
    }
    
    
    /**
     * selectedSector is stored before the checks, so it keeps the last value even when the method
     * returns early or fails.
     */
    fun applySector(sectorId: Int) {
        selectedSector = sectorId
        try {
            val appWidgetManager = AppWidgetManager.getInstance(this)
            val cardNum = selectedCardNumber
            if (cardNum.isNullOrEmpty() || selectedSector == null) return
            
            // Save the selected card number and sector for this widget
            val selectedGroupFile =
                SettingsKeys.getRegionalVCardGroupName(
                    SessionStore.regionGroup,
                    SessionStore.region
                )
            // For widget 42, card number "1234" and sector 3, this stores key "card-widget-42"
            // with value "1234|3". commit writes synchronously, before the widget is rendered.
            val key = "card-widget-" + appWidgetId
            val selectedCombo =
                selectedCardNumber + "|" + selectedSector
            val prefs = App.getContext()
                .getSharedPreferences(selectedGroupFile, Context.MODE_PRIVATE)
            val edit = prefs.edit()
            edit.putString(key, selectedCombo)
            edit.commit()

            // A null description is only dereferenced at the status lookup below; the exception
            // lands in the outer catch, after the preference was already written.
            val description = this.cardWorker.getCardStateDescription(selectedCardNumber!!, selectedSector!!)
            // The card id is found by comparing each user card's number with the selection; cards
            // whose number lookup throws count as no match, and no match makes cardId!! throw
            // below.
            val cardId = this.cardWorker.getUserCardsList().find { id: String ->
                try {
                    this.cardWorker.getCardNumber(id) == this.selectedCardNumber
                } catch (_: Exception) {
                    false
                }
            }
            Logging.log("CWIDGET", "vid = $cardId", false)
            var cardProfile: CardProfile? = null
            runBlocking {
                cardProfile = cardId?.let { cardWorker.getCardProfile(cardWorker.getCardProfileInfo(it)) }
            }
            val cardVisualInfo = this.cardWorker.getCardVisualInfo(cardId!!)
            // The name falls back from the card's visual name to the profile name, then to the
            // generic virtual card title.
            var cardName = cardVisualInfo.name
            if (cardName.isEmpty()) {
                cardName = if (cardProfile?.name.isNullOrEmpty()) {
                    getString(R.string.appBarTitleVirtualCard)
                } else {
                    cardProfile!!.name!!
                }
            }
            // Same colour resolution as in onCreate: card colour first, then the palette index,
            // with colors[0] for index 0, null or out of range.
            var cardColor = try {
                cardWorker.getCardColor(cardId)?.let { "#" + it.default }
            } catch (_: Exception) {
                null
            }

            if (cardColor.isNullOrEmpty()) {
                val colorIndex = cardVisualInfo.color
                val colors = App.getContext()
                    .resources.getIntArray(R.array.virtual_card_colors)
                cardColor = if (colorIndex != null && colorIndex > 0 && colorIndex < colors.size) {
                    "#${AppHelpers.hex(colors[colorIndex])}"
                } else {
                    "#${AppHelpers.hex(colors[0])}"
                }
            }
            val cardNumber = cardNum
            // With exactly one configured sector, the name is always "". Otherwise it counts
            // configured sectors that have a state for this card. Two or more give the selected
            // sector's configured name, falling back to description.sectorName only when no
            // configured sector matches. One or none gives "".
            val sectorName =
                (if (FeatureFlags.getCardSectors().size != 1) {
                    val sectorStates = FeatureFlags.getCardSectors()
                        .map { it.sector }
                        .mapNotNull {
                            cardWorker.getCardStateDescription(
                                selectedCardNumber!!, it
                            )
                        }
                    if (sectorStates.size > 1) {
                        FeatureFlags.getCardSectors()
                            .find { it.sector == selectedSector }
                            ?.name
                    } else {
                        ""
                    }
                } else {
                    ""
                }) ?: description!!.sectorName
            val status = description!!.stateDescription
            CardWidgetRenderer.showCard(
                this, appWidgetManager, appWidgetId,
                cardId, cardNumber, cardName, cardColor, sectorName, status
            )
            // The widget id must be in the OK result so the host knows which widget finished
            // configuring.
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(RESULT_OK, resultValue)
            finish()
        } catch (_: Exception) {
        }
    }

    companion object {
        /**
         * Equals the result onCreate sets before the intent is read.
         */
        const val DEFAULT_RESULT_CODE = RESULT_CANCELED
    }
}
