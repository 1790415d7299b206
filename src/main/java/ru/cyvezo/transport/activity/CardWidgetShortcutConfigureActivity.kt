/*
 * Lets the user pick one of their stored virtual cards for a home-screen widget, during the
 * widget's configuration step. onCreate reads the widget id from the launch intent and leaves at
 * once when there is none. It then builds widgetCards from the card worker, keeping only cards
 * that have a number and at least one readable sector. If no card qualifies it shows an error
 * frame; otherwise ShowCardListCoroutine is handed this activity to show the list. The offline
 * city name from the view model becomes the toolbar subtitle, which updateToolbar applies once a
 * title exists.
 */
package ru.cyvezo.transport.activity

import android.appwidget.AppWidgetManager
import android.content.Context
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
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.cards.WidgetCardInfo
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import app.prefs.FeatureFlags
import app.prefs.Logging
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.card.CardSectorItem
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker
import app.ui.CardsListFragment
import app.ui2.ShowCardListCoroutine

@AndroidEntryPoint
class CardWidgetShortcutConfigureActivity : Hilt_CardWidgetShortcutConfigureActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: TextView
    private lateinit var toolbarSubtitle: TextView
    
    @Inject
    lateinit var cardWorker: VirtualCipurseCardWorker

    private val viewModel: RegionMapViewModel by viewModels()
    
    var subtitleText = ""
    
    val widgetCards = ArrayList<WidgetCardInfo>()
    
    companion object {
        const val DEFAULT_WIDGET_ID = 0
    }
    
    var appWidgetId = DEFAULT_WIDGET_ID
    var selectedCardNumber: String? = null
    
    var regionMapBinding: CardsListFragment? = null
    
    override fun attachBaseContext(newBase: Context?) {
        // newBase is forced non-null, so a null base context throws here; the localized wrapper
        // becomes the base context for every resource lookup that follows.
        val wrapped = AppHelpers.localizedContext(newBase!!)
        super.attachBaseContext(wrapped)
        
        // The copied configuration pins fontScale to 1.0, so the system font size setting does not
        // scale this screen's text; Android requires applyOverrideConfiguration before resources
        // are first used, which is why it sits in attachBaseContext.
        val cfg = android.content.res.Configuration(wrapped.resources?.configuration)
        cfg.fontScale = 1.0f
        applyOverrideConfiguration(cfg)
    }

    override fun onBackPressed() {
        // Finishing keeps the last result set, RESULT_CANCELED unless something has changed it
        // since onCreate.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // State is reset at the start so a recreated activity begins with an empty list and no
        // chosen card.
        widgetCards.clear()
        appWidgetId = DEFAULT_WIDGET_ID
        selectedCardNumber = null
        // Setting RESULT_CANCELED first means that leaving the screen early reports a cancelled
        // configuration to the widget host.
        setResult(RESULT_CANCELED)
        setContentView(R.layout.card_widget_configure)
        Logging.log("widget_onReceive", "config start  $appWidgetId", false)

        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                DEFAULT_WIDGET_ID
            )

            Logging.log("widget_onReceive", "extra EXTRA_APPWIDGET_ID " + appWidgetId, false)
        }
        // DEFAULT_WIDGET_ID is 0, the same value as AppWidgetManager.INVALID_APPWIDGET_ID, so a
        // launch without a widget id ends here before any view is set up.
        if (appWidgetId == DEFAULT_WIDGET_ID) {
            finish()
            return
        }

        Logging.log("widget_onReceive", "config " + appWidgetId, false)
        toolbar = findViewById(R.id.mainToolbar)
        toolbarTitle = toolbar.findViewById(R.id.ToolbarTitleTextView)
        toolbarSubtitle = toolbar.findViewById(R.id.ToolbarCityTextView)
        
        val errorFrame = findViewById<View>(R.id.errorFrame)
        val errorText = findViewById<TextView>(R.id.errorText)
        val btn = findViewById<Button>(R.id.buttonClose)
        viewModel.offlineCityName.observe(this, Observer<String?> { offlineCityName ->
            var subtitle = ""
            
            // The subtitle is the city name, or empty when the name is null or empty; an empty
            // subtitle hides the subtitle view.
            val city: String = offlineCityName ?: ""
            if (city.isNotEmpty()) {
                if (subtitle.isNotEmpty()) subtitle += " • "
                subtitle += city
            }
            subtitleText = subtitle
            
            // Before a title has been set, the subtitle is only stored in subtitleText; whichever
            // path sets the title later passes it to updateToolbar.
            if (!toolbarTitle.text.isNullOrEmpty()) {
                updateToolbar(toolbarTitle.text.toString(), subtitleText)
            }
        })
        // Asks the view model to refresh the value that the observer above receives.
        viewModel.updateOfflineCityName()
        btn.setOnClickListener {
            finish()
        }
        errorFrame.setVisibility(View.GONE)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false) // the screen's title is the toolbar's title text view, not the action bar's title
        getWindow().setBackgroundDrawableResource(R.color.solidWhiteBackgroundColor)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(
                        this,
                        R.color.actionBarWhiteBackgroundColor
                    )
                )
            )
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.statusBarWhiteBackgroundColor))
        getWindow().getDecorView()
        // Dark status bar icons on for the white toolbar screen
        WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).isAppearanceLightStatusBars = true
        toolbar.setVisibility(View.VISIBLE)

        widgetCards.clear()
        
        // A card key is skipped when its number is null or empty, when no configured sector gives
        // a state description, or when any step throws.
        val cardKeys = cardWorker.getUserCardsList()
        val cardSectorList = FeatureFlags.getCardSectors()
        
        for (cardKey in cardKeys) {
            try {
                val cardNumber = cardWorker.getCardNumber(cardKey)
                if (cardNumber.isNullOrEmpty()) continue
                
                val availableSectors = mutableListOf<CardSectorItem>()
                for (sectorItem in cardSectorList) {
                    // A sector counts as available only when the worker returns a non-null state
                    // description for this card number; with three sectors where one returns null,
                    // the card keeps two.
                    val stateDesc = cardWorker.getCardStateDescription(cardNumber, sectorItem.sector)
                    if (stateDesc != null) {
                        availableSectors.add(sectorItem)
                    }
                }
                
                if (availableSectors.isEmpty()) continue
                
                // The profile is loaded synchronously before the list item is built
                var cardProfile: CardProfile? = null
                // runBlocking waits on the calling thread for the suspending profile calls, so
                // cardProfile is set before WidgetCardInfo is built.
                runBlocking {
                    cardProfile = cardWorker.getCardProfile(cardWorker.getCardProfileInfo(cardKey))
                }

                val visualInfo = cardWorker.getCardVisualInfo(cardKey)
                val cardName = visualInfo.name
                val colorHex = try {
                    val cardColors = cardWorker.getCardColor(cardKey)
                    // Colours stored for the card win and are written as "#" plus their default
                    // value; otherwise the card's palette index is used.
                    if (cardColors != null) {
                        "#${cardColors.default}"
                    } else {
                        val colorIndex = visualInfo.color
                        val colors = App.getContext().resources.getIntArray(ru.cyvezo.transport.R.array.virtual_card_colors)
                        // The index must be above 0 and inside the array, otherwise entry 0 is
                        // used; with an eight-colour palette, index 3 gives colors[3], while 0, 8
                        // or null give colors[0].
                        val colorInt = if (colorIndex != null && colorIndex > 0 && colorIndex < colors.size) {
                            colors[colorIndex]
                        } else {
                            colors[0]
                        }
                        "#${AppHelpers.hex(colorInt)}"
                    }
                } catch (e: Exception) {
                    // If reading the stored colours throws, the same palette fallback is used so
                    // the card is still listed.
                    val colorIndex = visualInfo.color
                    val colors = App.getContext().resources.getIntArray(ru.cyvezo.transport.R.array.virtual_card_colors)
                    val colorInt = if (colorIndex != null && colorIndex > 0 && colorIndex < colors.size) colors[colorIndex] else colors[0]
                    "#${AppHelpers.hex(colorInt)}"
                }
                
                widgetCards.add(
                    WidgetCardInfo(
                        vid = cardKey,
                        number = cardNumber,
                        name = cardName,
                        sectors = availableSectors,
                        color = colorHex,
                        profile = cardProfile
                    )
                )
            } catch (e: Exception) {
                // A card that cannot be read is left out of the list
            }
        }
        
        if (widgetCards.isEmpty()) {
            errorFrame.setVisibility(View.VISIBLE)
            // The message depends on FeatureFlags.hasNfcMode2(): true shows
            // cardWidgetConfigNoCard, false shows cardWidgetConfigNoHceRegion.
            errorText.setText(
                getString(if (FeatureFlags.hasNfcMode2()) R.string.cardWidgetConfigNoCard else R.string.cardWidgetConfigNoHceRegion)
            )
            val title = getString(R.string.cardWidgetConfigSelectCardTitle)
            // The title is set here so that later subtitle updates from the observer also reach
            // the toolbar.
            updateToolbar(title, subtitleText)
        } else {
            // When cards exist, the card list and its title are shown through lifecycleScope, so
            // this only happens while this activity's lifecycle is active.
            lifecycleScope.launch {
                ShowCardListCoroutine(this@CardWidgetShortcutConfigureActivity, false).run()
            }
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result = super.onOptionsItemSelected(item)

        // The home (up) button closes the screen, but the value from super is still returned
        // unchanged.
        if (item.getItemId() == android.R.id.home) {
            finish()
        }

        return result
    }

    fun updateToolbar(title: String?, subtitle: String) {
        toolbarTitle.setText(title)

        toolbarTitle.setVisibility(View.VISIBLE)
        // The title colour is resolved from the application context, not this activity's localized
        // and font-scaled context.
        toolbarTitle.setTextColor(ContextCompat.getColor(App.getContext(), R.color.appToolbarTitleUnclickableColor))

        // An empty subtitle hides the subtitle view, so the title stands alone instead of sitting
        // above a blank line.
        if (subtitle.isEmpty()) {
            toolbarSubtitle.setVisibility(View.GONE)
        } else {
            toolbarSubtitle.setVisibility(View.VISIBLE)
            toolbarSubtitle.setText(subtitle)
        }
    }
    
}
