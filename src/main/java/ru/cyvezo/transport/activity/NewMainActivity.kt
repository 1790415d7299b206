/*
 * Runs the app's main screen as one activity that swaps a single screen fragment into
 * R.id.content. Screens are reached from the bottom navigation, the drawer sheet, launch and NFC
 * intents, permission results and activity results. Navigation methods share one pattern: close
 * sheets and snackbar, reset the toolbar, build the fragment with its data in the constructor,
 * replace it into the container, set titles, and keep the instance in a field. Back handling,
 * result routing and the drawer's highlighted entry test those fields through isVisible, since
 * none is cleared. onCreate shows the splash or runs processLaunchIntent, which starts data loads,
 * builds the navigation bar and routes the intent.
 */
package ru.cyvezo.transport.activity

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.cardemulation.CardEmulation
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.util.AppHelpers
import androidx.room.b_2
import app.ui2.OperationsListFragmentLauncher
import app.ui2.MainActivityRunnable
import app.ui2.NewMainCallbacks
import app.ui2.newsNavigationCoroutine
import androidx.activity.viewModels
import app.util.MessageDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.work.impl.WorkManagerImpl
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import app.deeplink.LaunchArguments
import app.error.APIException
import app.ui.closePinnedNews
import app.ui.AboutFragment
import app.ui.process
import app.ui.CityBottomSheetFragment
import app.ui.DrawerBottomSheetFragment
import app.ui.MainFragment
import ui.FeedbackFragment
import app.ui.HomeFragment
import app.ui.MapFragment
import app.ui.NewsFragment
import app.ui.NewsListFragment
import app.ui.OperationInfoFragment
import app.ui.OperationListFragment
import app.ui.ServicesFragment
import app.ui.SupportFragment
import app.prefs.CryptoUtils2
import app.prefs.HexUtils
import app.prefs.CryptoUtils
import app.prefs.DeviceInfo
import app.prefs.FeatureFlags
import app.prefs.Logging as Logger
import app.prefs.MifareReader
import app.prefs.SessionManager
import app.util.ViewModelDelegates
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.fragment.BannersViewModel
import ru.cyvezo.transport.fragment.FaqViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.InfoViewModel
import ru.cyvezo.transport.fragment.NewsIconsViewModel
import ru.cyvezo.transport.fragment.NewsViewModel
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.HCEService
import app.ui2.NewMainActivityInsetsListener
import screens.NfcDisabledDialog
import app.ui2.PinPadFragment
import app.ui2.ProfileFragment
import app.ui2.SignupFragment
import app.ui2.SplashFragment
import app.ui2.TransportCardFragment
import app.ui2.VirtualCardIssueFragment
import snackbar.SnackbarManager
import cards.CardsCheckKeys
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import app.coroutines.CoroutineUtils
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import text.StringUtils

class NewMainActivity : Hilt_NewMainActivity() {

    /**
     * Views of the white toolbar, bound in onCreate from R.id.mainToolbar. As lateinit fields they
     * throw if read before setContentView has run, and the try blocks around toolbar work here
     * absorb that.
     */
    lateinit var toolbar: Toolbar
    lateinit var toolbarTitle: TextView
    lateinit var toolbarSubtitle: TextView
    /**
     * Title used only in the home mode of setToolbarTitles. There it carries the region name and,
     * when clickable, opens the city picker; CitySelectionHandler rewrites its text after a city
     * change while home is shown.
     */
    lateinit var toolbarHomeTitle: TextView
    lateinit var toolbarHomeProfileIcon: ImageView
    /**
     * Holder of the news icon on the home toolbar. setToolbarTitles and updateHomeToolbarIcons
     * show or hide it depending on whether home shows a pinned sheet or a web page.
     */
    lateinit var toolbarHomeNewsIconHolder: View

    /**
     * Colored toolbar, made the action bar by setToolbarColored for the blue, pin pad and splash
     * toolbar types. setToolbarTitles keeps its title equal to toolbarTitle.
     */
    lateinit var toolbarColored: Toolbar
    lateinit var toolbarColoredTitle: TextView

    /**
     * Loading overlays. loadingStart shows loadViewBlue when toolbarType equals the splash or pin
     * pad type and loadView otherwise. loadingEnd hides both, so it works without knowing which
     * one was shown.
     */
    lateinit var loadView: View
    lateinit var loadViewBlue: View
    /**
     * Colored backdrop behind the screens. setToolbarColored, showSplash and goToPinpadFragment
     * show it; hideToolbars and almost every navigation method hide it.
     */
    lateinit var blueBG: View

    lateinit var root: ViewGroup
    lateinit var operationNotification: LinearLayout
    /**
     * Rebuilt by setupBottomNavigation. Once that method has set the listeners, assigning
     * selectedItemId in code fires the selected or reselected listener, both wired to
     * onNavItemSelected. The selectXTab methods and many other flows navigate this way.
     */
    lateinit var bottomNavigation: BottomNavigationView
    lateinit var bottomNavShadow: View

    /**
     * Remembered up-arrow state: loadingStart hides the arrow while the overlay is up, and
     * loadingEnd and onResume put this value back. The JvmName keeps the property setter from
     * clashing on the JVM with the setHomeAsUpEnabled method.
     */
    @set:JvmName("setHomeAsUpEnabledValue") var homeAsUpEnabled = false
    /**
     * True from loadingStart's coroutine until loadingEnd's. onResume skips restoring the up arrow
     * while it is set, because the overlay keeps the arrow hidden.
     */
    var loading = false
    /**
     * Set in onPause and cleared only on the first resume that finds NFC off. The NFC-disabled
     * dialog task reads it, so the dialog is not shown after the activity has paused again.
     */
    var paused = false
    /**
     * Which flow asked for permissions with request code 0, read by
     * handlePendingPermissionRequest: 1 map, 2 camera for card number scanning, 3 feedback photo,
     * 4 web page file chooser. It is written before each request.
     */
    var pendingPermissionRequest: Int = 0

    /**
     * Sheets created anew on each showing. Other methods dismiss them only after checking
     * isVisible, so a stale instance is skipped.
     */
    var drawerBottomSheet: DrawerBottomSheetFragment? = null
    var cityBottomSheet: CityBottomSheetFragment? = null

    /**
     * Last instance of each screen. None of these is set back to null in this class, so a non-null
     * field does not mean the screen is shown. The checks here go through isVisible or a
     * screen-specific flag.
     */
    var homeFragment: HomeFragment? = null
    var servicesFragment: ServicesFragment? = null
    var mapFragment: MapFragment? = null
    var pinpadFragment: PinPadFragment? = null
    var splashFragment: SplashFragment? = null
    var signupFragment: SignupFragment? = null
    var aboutFragment: AboutFragment? = null
    var supportFragment: SupportFragment? = null
    var feedbackFragment: FeedbackFragment? = null
    var faqFragment: MainFragment? = null
    var newsListFragment: NewsListFragment? = null
    var newsFragment: NewsFragment? = null
    var operationFragment: OperationInfoFragment? = null
    var operationsHistoryFragment: OperationListFragment? = null
    var transportCardFragment: TransportCardFragment? = null
    var virtualCardIssueFragment: VirtualCardIssueFragment? = null
    var profileFragment: ProfileFragment? = null

    /**
     * Points at this activity from onCreate on.
     */
    var activityInstance: NewMainActivity? = null
    /**
     * Set by the second back press of the exit sequence. From then on, onBackPressed,
     * onNavItemSelected, handleDrawerItem, selectProfileTab and showCityPicker do nothing.
     */
    var exiting = false
    /**
     * Armed by the first back press that reaches the exit prompt. It is disarmed 3000 ms later, in
     * onPause, in onResume, or when the second press starts exiting.
     */
    var backPressedOnce = false
    /**
     * Service to open when the services tab is next built. setPendingService stores it and selects
     * the tab; onNavItemSelected hands it to ServicesFragment and clears it, so it is used once.
     * The JvmName avoids a setter clash with setPendingService.
     */
    @set:JvmName("setPendingServiceValue") var pendingService: ServiceItem? = null
    /** Set while the user was sent to the system NFC payment settings and has not come back. */
    var paymentSettingsPending: Boolean = false
    /**
     * When set, checkLoadingFinished restarts the activity with the new_language extra once every
     * observed load has finished, instead of just hiding the overlay.
     */
    var languageChanged: Boolean = false
    /**
     * Cleared by checkLoadingFinished when all loads are done.
     */
    var reloadRequested: Boolean = false
    /**
     * Set by setupBottomNavigation(update = true) and by a city change. While it is set, the next
     * menu or profile selection only clears it instead of navigating, and handleDrawerItem only
     * reselects the menu tab.
     */
    var refreshPending: Boolean = false
    /**
     * Set by handleDrawerItem to the opposite of the drawer's visibility just before it selects
     * the menu tab. The menu branch of onNavItemSelected then closes sheets rather than opening
     * the drawer again, and that branch clears it.
     */
    var drawerOpen: Boolean = false
    /**
     * Keeps updatePresentCardProfiles from adding its three WorkManager observers more than once.
     */
    var cardProfilesObserved: Boolean = false
    /**
     * onStart runs after every stop. This flag keeps its LiveData observers from being added
     * again, which would make each callback fire several times.
     */
    private var startObserversAdded: Boolean = false
    /**
     * Same guard for the connection observers added by processLaunchIntent, which runs again for
     * intents routed to it by onNewIntent.
     */
    private var connectionObserversAdded: Boolean = false

    /**
     * Created in onCreate on API 24 and later only. When it is null, the review dialog's positive
     * button still records the answer but starts no review flow.
     */
    var reviewManager: ReviewManager? = null
    /** Shows the server-available sheet once the server answers again after the error snackbar. */
    private val serverAvailableObserver = NewMainCallbacks(this, 8)

    /**
     * Photo state shared between the pickers and onActivityResult. photoFile is the temporary file
     * from createImageFile, photoUri is its FileProvider URI handed to the camera app, and
     * photoBytes is the compressed result given to the feedback screen.
     */
    var photoBytes: ByteArray? = null
    var photoFile: File? = null
    var photoUri: Uri? = null

    /**
     * Request code under which onRequestPermissionsResult treats the result as a web page's
     * geolocation request. Results for all other codes go to the splash or to
     * handlePendingPermissionRequest.
     */
    val identityRequestCode = 206789
    /**
     * Ids given to menu.add in setupBottomNavigation and compared with item.itemId in
     * onNavItemSelected. They must stay distinct from each other.
     */
    val homeItemId = 12300
    val cardItemId = 12301
    val profileItemId = 12302
    val servicesItemId = 12303
    val mapItemId = 12304
    val menuItemId = 12305

    /**
     * Toolbar types recorded in toolbarType, where 0 means both toolbars are hidden.
     * setToolbarColored records the blue type even when it is called for pin pad or splash.
     */
    val toolbarTypeMain = 1
    val toolbarTypeBlue = 2
    val toolbarTypeSplash = 3
    val toolbarTypePinpad = 4
    /**
     * Current toolbar style. setToolbarWhite and setToolbarColored return early when it already
     * matches, so resetToolbarAsync restyles the window only when it is 0.
     */
    var toolbarType: Int = 0

    /**
     * Region cities from regionMapViewModel.maps. While the list is empty, regionNameOrEmpty
     * returns an empty name and showCityPicker shows nothing.
     */
    var cities: List<MapListItem> = emptyList()
    /**
     * The NFC-disabled dialog is offered at most once per activity instance, on the first resume
     * that finds NFC off.
     */
    var firstResume = true

    /**
     * Request codes for startActivityForResult: galleryRequest for the feedback photo, scanRequest
     * for ScanActivity, filePickerRequest for the web page file chooser.
     * launchCameraWithPermission passes 7763 literally, which equals scanRequest.
     */
    val galleryRequest = 2342
    val scanRequest = 7763
    val filePickerRequest = 4389

    init {
        Thread()
    }

    /**
     * Activity-scoped view models, created lazily on first access through viewModels().
     * checkLoadingFinished reads the loading LiveData of six of them, and processLaunchIntent
     * starts their loads.
     */
    private val favoriteCardsModel: FavoriteCardsViewModel by viewModels()
    val servicesViewModel: ServicesViewModel by viewModels()
    val bannersModel: BannersViewModel by viewModels()
    val faqModel: FaqViewModel by viewModels()
    private val infoModel: InfoViewModel by viewModels()
    val newsViewModel: NewsViewModel by viewModels()
    val regionMapViewModel: RegionMapViewModel by viewModels()
    val serverConnectViewModel: ServerConnectViewModel by viewModels()
    val virtualCardViewModel: VirtualCardViewModel by viewModels()

    init {
        HashMap<Any, Any>()
    }

    var isFirstStart = true

    companion object {
        /**
         * Passed as the type to setToolbarType, where 0 selects hideToolbars with the given color
         * type.
         */
        const val NO_VALUE = 0
        @JvmField var initMarker = 0

        /**
         * The last resort of a card screen that lost its card's data: the splash in the main app,
         * the card screen in fast pay, else the host activity ends.
         */
        fun showSplashOrCard(activity: Activity) {
            if (activity is NewMainActivity) {
                showSplash(activity)
            } else if (activity is FastPayActivity) {
                activity.goToVirtualCard()
            } else {
                activity.finish()
            }
        }

        /**
         * Shows the splash screen. It zeroes the card view model's timestamps for its last
         * present-profiles and background checks, closes the card screen's two sheets, and hides
         * both toolbars with splash colors. It then shows the backdrop and replaces the content
         * with a new SplashFragment. With the defaults, the splash slides in from the top and the
         * old screen leaves without animation. With reverse = true, the splash enters without
         * animation and the old screen leaves with the bottom animation; animated = false removes
         * both animations.
         */
        fun showSplash(activity: NewMainActivity, reverse: Boolean = false, animated: Boolean = true) {
            val model = activity.virtualCardViewModel
            model.lastPresentProfilesTime = 0L
            model.lastBackgroundCheckTime = 0L
            // The sheets are closed one by one, so a failure closing the first does not skip the
            // second. The outer catch covers the second dismissal and a missing card screen.
            try {
                val cardFragment = activity.transportCardFragment?.searchFragment
                if (cardFragment != null) {
                    try {
                        cardFragment.mVirtualCardFirstBannerBottomSheetDialogFragment.dismiss()
                    } catch (e: Exception) { }
                    cardFragment.mVirtualCardContinueBottomSheetDialogFragment.dismiss()
                }
            } catch (e: Exception) { }

            // Type 0 with the splash color hides both toolbars, sets toolbarType to 0 and gives
            // the window the splash status bar color.
            activity.setToolbarType(NO_VALUE, activity.toolbarTypeSplash)

            // Shown after the hide, which had set the backdrop to GONE.
            try { activity.blueBG.visibility = View.VISIBLE } catch (e: Exception) { }
            activity.dismissBottomSheets()
            activity.hideSnackbar()

            if (activity.drawerBottomSheet != null && activity.drawerBottomSheet!!.isVisible) {
                activity.drawerBottomSheet!!.dismiss()
            }

            try { activity.resetToolbarAsync() } catch (e: Exception) { }

            activity.splashFragment = SplashFragment()

            activity.supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(
                    if (!reverse && animated) R.anim.fragment_transition_slide_in_top else R.anim.fragment_transition_without_anim,
                    if (reverse && animated) R.anim.fragment_transition_slide_in_bottom else R.anim.fragment_transition_without_anim)
                replace(R.id.content, activity.splashFragment!!, "splash_fragment")
            }.commit()

            // An empty title with no subtitle puts the toolbars in non-home mode with nothing
            // shown.
            updateToolbarTitle("", null, activity)
        }

        /**
         * Replaces the content with a new card screen built from the given arguments. launchIntent
         * carries a discovered NFC tag and operationArguments carries a decrypted payment return.
         * It does not touch the bottom navigation, so callers that want the card tab highlighted
         * assign selectedItemId first. That assignment can already run onNavItemSelected's card
         * branch, which shows a default card screen that this call then replaces.
         */
        fun showTransportCard(activity: NewMainActivity,
            launchIntent: Intent? = null,
            operationArguments: LaunchArguments? = null,
            transportCard: Boolean = false,
            cardViewEnabled: Boolean = false,
            cardViewMessage: String? = null,
            useCache: Boolean = false,
            integer: String? = null) {

            activity.blueBG.visibility = View.GONE
            activity.dismissBottomSheets()
            activity.hideSnackbar()
            if (activity.drawerBottomSheet != null) {
                if (activity.drawerBottomSheet!!.isVisible) {
                    activity.drawerBottomSheet!!.dismiss()
                }
            }

            try { activity.resetToolbarAsync() } catch (e: Exception) { }
            // The instance is kept so back handling, NFC routing and result delivery can reach its
            // child screens.
            activity.transportCardFragment = TransportCardFragment(launchIntent, operationArguments, transportCard, cardViewEnabled, cardViewMessage, useCache, integer)

            activity.supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_slide_in_bottom)
                replace(R.id.content, activity.transportCardFragment!!, "transport_card_fragment")
            }.commit()
        }

        /**
         * Same pattern as showTransportCard for the virtual card issue screen, which gets null as
         * its only argument. onBackPressed forwards back presses to it while it is visible.
         */
        fun showVirtualCardIssue(activity: NewMainActivity) {
            Logger.log("PAY ISSUE", "go to virt issue fragment", false)
            activity.blueBG.visibility = View.GONE
            activity.dismissBottomSheets()
            activity.hideSnackbar()

            if (activity.drawerBottomSheet != null) {
                if (activity.drawerBottomSheet!!.isVisible) {
                    activity.drawerBottomSheet!!.dismiss()
                }
            }

            try { activity.resetToolbarAsync() } catch (e: Exception) { }
            activity.virtualCardIssueFragment = VirtualCardIssueFragment(null)

            activity.supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_slide_in_bottom)
                replace(R.id.content, activity.virtualCardIssueFragment!!, "virtual_card_issue_fragment")
            }.commit()
        }

        /**
         * Starts the loading overlay, selects the card tab, and shows the card screen with
         * transportCard = true plus the given message, cache flag and value. Every exception is
         * swallowed. processShortcut calls it with the defaults.
         */
        fun openCardTab(cardViewMessage: String? = null, integer: String? = null, activity: NewMainActivity, useCache: Boolean = false) {
            try {
                activity.loadingStart()
                activity.bottomNavigation.selectedItemId = activity.cardItemId
                showTransportCard(activity, transportCard = true, cardViewEnabled = false, cardViewMessage = cardViewMessage, useCache = useCache, integer = integer)
            } catch (e: Exception) { }
        }

        /**
         * Sets non-home titles. cityVisible is passed as clickable, so a subtitle becomes a city
         * picker button.
         */
        fun updateToolbarTitle(title: String, subtitle: String?, activity: NewMainActivity, cityVisible: Boolean = false) {
            activity.setToolbarTitles(title, subtitle, cityVisible, false)
        }
    }

    /**
     * Builds the layout, binds views, then picks the first screen from the launch intent. An
     * exception after super.onCreate shows the splash. An exception escaping that fallback too
     * restarts the activity in a fresh task.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val splashType = toolbarTypeSplash
        try {
            // The screens take their data in their constructors and onCreate builds them anew, so a saved
            // state's fragments, which could not be instantiated again, are not restored.
            super.onCreate(null)
            // Registers this activity with App before any screen is built; onResume and
            // onActivityResult register it again.
            App.setCurrentActivity(this)
            activityInstance = this
            // The review manager is created only on API 24 and later; on older versions, and when
            // creation fails, it stays null.
            try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { reviewManager = ReviewManagerFactory.create(App.instance) } } catch (e: Exception) { }
            // Looks for a dynamic link in the launch intent; onNewIntent repeats this for later
            // intents.
            handleDynamicLinks()

            try {
                setContentView(R.layout.activity_new_main)
                overridePendingTransition(R.anim.fragment_transition_without_anim, R.anim.fragment_transition_without_anim)

                loadView = findViewById(R.id.loadView)
                loadViewBlue = findViewById(R.id.loadViewBlue)
                blueBG = findViewById(R.id.blueBG)
                root = findViewById(R.id.root)

                operationNotification = findViewById(R.id.operationNotification)
                val operationNotificationTextView: TextView = findViewById(R.id.operationNotificationText)
                bottomNavShadow = findViewById(R.id.bottomNavShadow)
                bottomNavigation = findViewById(R.id.bottom_navigation)
                // rootView supplies the height passed to the drawer and city sheets.
                rootView = findViewById(R.id.root)

                // Window insets for the whole decor view go to NewMainActivityInsetsListener.
                window.decorView.setOnApplyWindowInsetsListener(NewMainActivityInsetsListener(this))

                toolbar = findViewById(R.id.mainToolbar)
                toolbarTitle = toolbar.findViewById(R.id.ToolbarTitleTextView)
                toolbarSubtitle = toolbar.findViewById(R.id.ToolbarCityTextView)

                toolbarHomeTitle = toolbar.findViewById(R.id.ToolbarHomeTitleTextView)
                toolbarHomeProfileIcon = toolbar.findViewById(R.id.ToolbarProfileIcon)
                // The home toolbar's profile icon opens the profile tab, or drawer item 10 when
                // there is no profile tab.
                toolbarHomeProfileIcon.setOnClickListener { selectProfileTab() }
                toolbarHomeNewsIconHolder = toolbar.findViewById(R.id.newsIconHolder)

                toolbarColored = findViewById(R.id.mainBlueToolbar)
                toolbarColoredTitle = toolbarColored.findViewById(R.id.BlueToolbarTitleTextView)
                val toolbarColoredSubtitle: TextView = toolbarColored.findViewById(R.id.BlueToolbarCityTextView)

                // Both toolbars start hidden with splash colors until the first screen sets its
                // own style.
                setToolbarType(NO_VALUE, splashType)

                // && binds tighter than ||. A PINPad_action extra other than the 8900 default, or
                // new_language = true, skips the splash and processes the intent at once. Example:
                // PINPad_action = 8900 without new_language shows the splash.
                if (intent.hasExtra("PINPad_action") && intent.getIntExtra("PINPad_action", 8900) != 8900
                    || intent.hasExtra("new_language") && intent.getBooleanExtra("new_language", false)) {
                    Logger.log("onCreate", "NEW_LANG = ${intent.getBooleanExtra("new_language", false)}", false)
                    processLaunchIntent()
                } else {
                    showSplash(this)
                }

                // Ends the loading overlay once the first screen has been chosen.
                loadingEnd()

            } catch (e: Exception) {
                Logger.log("Main", "ToSplash_E1", false)
                Logger.log("Main", e.localizedMessage, false)
                showSplash(this)
            }
        } catch (e: Exception) {
            // Reached when super.onCreate or the splash fallback throws. The toolbar is hidden if
            // possible, and a new instance starts with NEW_TASK and CLEAR_TASK, which finish the
            // activities of the existing task.
            try {
                setToolbarType(NO_VALUE, splashType)
            } catch (e: Exception) { }

            startActivity(Intent(App.instance, NewMainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            try {
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            } catch (e: Exception) { }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Runs in lifecycleScope, on the main thread. setIntent comes first so that
        // processLaunchIntent reads the new intent's extras.
        lifecycleScope.launch {
            setIntent(intent)
            // NFC tags and shortcuts are routed by NewIntentCoroutine; other intents are
            // processed as a launch.
            if (NfcAdapter.ACTION_TAG_DISCOVERED == intent.action || NfcAdapter.ACTION_TECH_DISCOVERED == intent.action
                || intent.hasExtra("shortcut")) {
                NewIntentCoroutine(intent).invoke(this)
            } else {
                processLaunchIntent()
            }
        }

        // Each new intent is also checked for a dynamic link; a failure to start the check is only
        // logged.
        try {
            Firebase.dynamicLinks.getDynamicLink(intent)
                .addOnSuccessListener(this, b_2(17))
                .addOnFailureListener(this, b_2(18))
        } catch (e: Exception) {
            Logger.log("DynamicLinks", "ERROR", false)
        }
    }

    override fun onPause() {
        super.onPause()
        // Marks the app as in the background and pauses the server connection model for signed-in
        // users. onResume unpauses it for everyone.
        App.isInForeground = false
        try { if (!App.isGuest) { serverConnectViewModel.paused = true } } catch (e: Exception) { }
        Logger.log("ON PAUSE", "ON PAUSE", false)
        paused = true
        try {
            // Foreground dispatch is turned off only when an adapter exists and is enabled,
            // pairing with the enable call in onResume.
            val adapterLocal: NfcAdapter? = NfcAdapter.getDefaultAdapter(baseContext)
            if (adapterLocal != null && adapterLocal.isEnabled) {
                adapterLocal.disableForegroundDispatch(this)
            }
        } catch (e: Exception) { }
        // A pending exit prompt is dropped so the double-press window does not outlive the pause.
        try { if (backPressedOnce) { backPressedOnce = false; snackbarManager?.dismiss() } } catch (e: Exception) { }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Geolocation results for web pages. Only the first grant is checked, and an empty array,
        // as from a cancelled request, counts as denial. The answer goes to the page's stored
        // geolocation callback with its origin. The services and home screens are checked
        // separately, so each one reporting a visible web page receives it.
        if (requestCode == identityRequestCode) {
            if (servicesFragment?.isWebServiceVisible() == true) {
                val services = servicesFragment
                if (services != null) {
                    // 0 is PackageManager.PERMISSION_GRANTED.
                    val allow = grantResults.isNotEmpty() && grantResults[0] == 0
                    try {
                        val webClient = services.webServiceFragment
                        if (webClient != null) {
                            if (allow) {
                                webClient.geolocationCallback?.invoke(webClient.geolocationOrigin, true, false)
                            } else {
                                webClient.geolocationCallback?.invoke(webClient.geolocationOrigin, false, false)
                            }
                        }
                    } catch (e: Exception) { }
                }
            }
            if (homeFragment?.isWebServiceVisible() == true) {
                val home = homeFragment
                if (home != null) {
                    val allow = grantResults.isNotEmpty() && grantResults[0] == 0
                    try {
                        val webClient = home.webServiceFragment
                        if (webClient != null) {
                            if (allow) {
                                webClient.geolocationCallback?.invoke(webClient.geolocationOrigin, true, false)
                            } else {
                                webClient.geolocationCallback?.invoke(webClient.geolocationOrigin, false, false)
                            }
                        }
                    } catch (e: Exception) { }
                }
            }
        } else {
            // Other codes go to the splash first. If the splash is absent, or is added but hidden
            // and fails to take the result, the flow stored in pendingPermissionRequest resumes
            // instead.
            if (splashFragment?.isVisible == true) {
                splashFragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
            } else if (splashFragment?.isAdded == true) {
                try {
                    splashFragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
                } catch (e: Exception) {
                    try {
                        handlePendingPermissionRequest(requestCode, grantResults)
                    } catch (e: Exception) { }
                }
            } else {
                try {
                    handlePendingPermissionRequest(requestCode, grantResults)
                } catch (e: Exception) { }
            }
        }
    }

    /**
     * Resumes the flow that asked for permissions, chosen by pendingPermissionRequest. Flows 2 to
     * 4 act only for request code 0 and only while their screen is still shown.
     */
    private fun handlePendingPermissionRequest(requestCode: Int, grantResults: IntArray) {
        when (pendingPermissionRequest) {
            // Map: opened whatever the grant results.
            1 -> {
                goToMapFragment()
            }
            2 -> {
                // Card scan camera: every result must be granted. Example: [0] launches
                // ScanActivity, while [-1] or an empty array shows the camera permission snackbar.
                if (transportCardFragment?.isCardScreenVisible == true && requestCode == 0) {
                    if (grantResults.isEmpty()) {
                        showSnackbar(0, getString(R.string.snackbarErrorCameraPermission))
                        return
                    }
                    for (element in grantResults) {
                        if (element != 0) {
                            showSnackbar(0, getString(R.string.snackbarErrorCameraPermission))
                            return
                        }
                    }
                    if (transportCardFragment?.isCardScreenVisible == true) {
                        launchCameraWithPermission()
                    }
                }
            }
            3 -> {
                // Feedback photo: only an empty result shows the snackbar. Otherwise
                // openPhotoPicker checks the camera and storage permissions itself and offers
                // whatever was granted.
                if (feedbackFragment?.isVisible == true && requestCode == 0) {
                    if (grantResults.isEmpty()) {
                        showSnackbar(0, getString(R.string.snackbarErrorCameraPhotoPermission))
                        return
                    }
                    if (feedbackFragment?.isVisible == true) {
                        openPhotoPicker()
                    }
                }
            }
            4 -> {
                // Web file chooser: openImageChooser is called again. The first call already
                // cleared the page's awaiting flag, so this call does not ask again. It opens the
                // chooser, with a camera entry only if the camera was granted.
                if (servicesFragment?.isWebServiceVisible() == true && requestCode == 0) {
                    openImageChooser()
                }
                if (homeFragment?.isWebServiceVisible() == true && requestCode == 0) {
                    openImageChooser()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // nfc turns false when the device has no NFC adapter; it gates the preferred payment
        // service step at the end.
        var nfc = true
        App.isInForeground = true
        App.setCurrentActivity(this)
        try { serverConnectViewModel.paused = false } catch (e: Exception) { }
        try {
            val model = virtualCardViewModel
            // A periodic check missed while the activity was paused is restarted on resume.
            if (model.missedCheck) {
                Logger.log("PERIODIC JOB", "RE-START", false)
                model.restartPeriodicJob(true)
            }
        } catch (e: Exception) { }
        Logger.log("ON RESUME", "ON RESUME", false)
        try {
            // Foreground dispatch is enabled through MifareReader.NfcHelper; onPause disables it
            // directly on the adapter.
            MifareReader.NfcHelper.enableForegroundDispatch(this)
            // An exception, a missing adapter and NFC switched off all count as disabled.
            val nfcEnabled = try {
                val manager = App.instance.getSystemService(Context.NFC_SERVICE) as NfcManager
                val nfcAdapter = manager.defaultAdapter
                nfcAdapter != null && nfcAdapter.isEnabled
            } catch (e: Exception) { false }
            if (!nfcEnabled && firstResume) {
                firstResume = false
                val nfcDialog = NfcDisabledDialog(this, this)
                // The check runs on a new thread and posts the dialog back to the UI thread.
                // paused is reset just before, so only a pause between now and the task's run
                // suppresses the dialog.
                val nfcTask = Runnable { if (!paused) runOnUiThread { nfcDialog.show() } }
                paused = false
                Thread(nfcTask).start()
            }
        } catch (e: Exception) { }

        // The up arrow hidden by loadingStart is restored only when no load is running.
        try { if (!loading && supportActionBar != null) supportActionBar!!.setDisplayHomeAsUpEnabled(homeAsUpEnabled) } catch (e: Exception) { }

        try {
            // A visible snackbar with duration -2 is kept across a resume; any other visible
            // snackbar is dismissed.
            if (snackbarManager?.snackbar?.isVisible == true) {
                val manager = snackbarManager
                if (manager?.duration != -2 && manager != null) manager.dismiss()
            }
            // A back press made before the pause no longer counts toward exiting.
            if (backPressedOnce) {
                backPressedOnce = false
                snackbarManager?.dismiss()
            }
        } catch (e: Exception) { }

        try {
            val manager = App.instance.getSystemService(Context.NFC_SERVICE) as NfcManager
            if (manager.defaultAdapter == null) nfc = false
        } catch (e: Exception) { nfc = false }
        if (nfc) {
            try {
                val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
                if (nfcAdapter != null) {
                    // When an adapter exists, this app's HCE service is made the preferred card
                    // emulation service for this foreground activity. enableSurfaces repeats this
                    // after a visit to the payment settings.
                    CardEmulation.getInstance(nfcAdapter).setPreferredService(this, ComponentName(this, HCEService::class.java))
                }
            } catch (e: Exception) { }
        }
    }

    override fun onStart() {
        super.onStart()
        // Observers are added once per activity instance. Lifecycle-bound LiveData observers stay
        // registered across stop and start until the owner is destroyed.
        if (startObserversAdded) return
        try {
            startObserversAdded = true
            // cities feeds the region name and the city picker.
            regionMapViewModel.maps.observe(this) { cities = it }
            regionMapViewModel.errorState.observe(this) { }
            // Each loading change re-runs checkLoadingFinished. The banners and services loading
            // values are read there too but are not observed here, so their end alone does not
            // trigger a check.
            infoModel.loading.observe(this) { checkLoadingFinished() }
            regionMapViewModel.loading.observe(this) { checkLoadingFinished() }
            faqModel.loading.observe(this) { checkLoadingFinished() }
            newsViewModel.loading.observe(this) { checkLoadingFinished() }
            // The news icon is shown when the model reports isVisible true. updateHomeToolbarIcons
            // takes the inverse as hideNews and acts only on the plain home screen.
            ViewModelProvider(this)[NewsIconsViewModel::class.java].isVisible.observe(this) { updateHomeToolbarIcons(!it) }
        } catch (e: Exception) {
            // Code -1 falls into the generic error branch of onLoadFailure, after the connectivity
            // check.
            onLoadFailure(APIException(-1))
        }
    }

    fun setupBottomNavigation(update: Boolean = false) {
        // With update = true, the next menu or profile selection event is swallowed by
        // onNavItemSelected.
        refreshPending = update
        // The menu is rebuilt from scratch on every call, so its items follow the current feature
        // flags and services list.
        bottomNavigation.menu.clear()
        bottomNavigation.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED

        // order counts the items added so far, giving a contiguous order in the sequence home,
        // card, profile, services, map, menu. Example: main off, card on, services shown and maps
        // off give card 0, profile 1, services 2 and menu 3.
        var order: Int

        if (FeatureFlags.isMainEnabled()) {
            val item = bottomNavigation.menu.add(0, homeItemId, 0, "")
            item.setIcon(R.drawable.ic_nav_main)
            item.title = getString(R.string.bottomNavTitleHomе)
            order = 1
        } else {
            order = 0
        }

        if (FeatureFlags.isCardAllowedAny()) {
            val item = bottomNavigation.menu.add(0, cardItemId, order, "")
            item.setIcon(R.drawable.ic_nav_card)
            item.title = getString(R.string.bottomNavTitleCard)
            order++
        }

        // The profile tab exists only when there is no home tab. With home, profile is reached
        // from the toolbar icon through selectProfileTab, which falls back to drawer item 10.
        if (!hasMenuItem(homeItemId)) {
            val item = bottomNavigation.menu.add(0, profileItemId, order, "")
            item.setIcon(R.drawable.ic_nav_profile)
            item.title = getString(R.string.bottomNavTitleProfile)
            order++
        }

        if (FeatureFlags.isServicesEnabled()) {
            // The services tab appears when the list's current value is non-empty or any NFC card
            // mode is on. The value is read when this runs, not when the list finishes loading
            // later.
            if (!servicesViewModel.services.value.isNullOrEmpty() || FeatureFlags.hasAnyNfcCardMode()) {
                val item = bottomNavigation.menu.add(0, servicesItemId, order, "")
                item.setIcon(R.drawable.ic_nav_service)
                item.title = getString(R.string.bottomNavTitleService)
                order++
            }
        }

        if (FeatureFlags.isMapsAllowed()) {
            val item = bottomNavigation.menu.add(0, mapItemId, order, "")
            item.setIcon(R.drawable.ic_nav_map)
            item.title = getString(R.string.bottomNavTitleMap)
            order++
        }

        // The menu item is added in every case and comes last.
        val item = bottomNavigation.menu.add(0, menuItemId, order, "")
        item.setIcon(R.drawable.ic_nav_menu)
        item.title = getString(R.string.bottomNavTitleMenu)

        // Both listeners lead to onNavItemSelected, so tapping the current tab runs it again. Each
        // branch returns early when its screen is already visible.
        bottomNavigation.setOnItemReselectedListener { reselected -> onNavItemSelected(reselected) }
        bottomNavigation.setOnItemSelectedListener { selected -> onNavItemSelected(selected) }
    }

    /**
     * Turns a load failure into user feedback. Connectivity is checked first: without a network
     * that has both the internet and validated capabilities, the connection snackbar is shown
     * whatever the exception. Otherwise the APIException status code picks the reaction, and any
     * other exception gets the generic message.
     */
    fun onLoadFailure(exception: Exception) {
        Logger.log("LOADING STOP", "1", false)
        loadingEnd()
        var isConnected: Boolean
        try {
            val manager = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val actNetwork = manager.getNetworkCapabilities(manager.activeNetwork)
            isConnected = actNetwork != null && actNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    actNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (e: Exception) {
            Logger.log("INTERNET CHECK", "EXCEPTION", false)
            isConnected = false
        }

        if (!isConnected) {
            showSnackbar(0, getString(R.string.snackbarErrorConnection))
        } else if (exception is APIException) {
            when (exception.statusCode) {
                // Status codes 3, 4 and 5 clear the session and return to the splash; 2 shows the
                // error snackbar; 7 and 8 have their own messages.
                2 -> {
                    showErrorSnackbar()
                }
                3 -> {
                    SessionManager.clearSession()
                    Logger.log("Main", "ToSplash_E4", false)
                    showSplash(this)
                }
                4 -> {
                    SessionManager.clearSession()
                    Logger.log("Main", "ToSplash_E5", false)
                    showSplash(this)
                }
                5 -> {
                    SessionManager.clearSession()
                    Logger.log("Main", "ToSplash_E6", false)
                    showSplash(this)
                }
                7 -> {
                    showSnackbar(0, getString(R.string.snackbarError007))
                }
                8 -> {
                    showSnackbar(0, getString(R.string.snackbarError008))
                    // Code 8 also drops CryptoUtils' cached value and secret key.
                    CryptoUtils.cachedValue = null
                    CryptoUtils.secretKey = null
                }
                in (100..199) -> {
                    // The pattern takes one string argument, the formatted time.
                    val errorPattern = getString(R.string.snackbarError1XX)
                    // Codes 100..199 encode a wait in minutes as code - 100, e.g. 115 shows the
                    // current time plus 15 minutes in "dd.MM.yyyy HH:mm".
                    val minutes = exception.statusCode - 100
                    val calendar = Calendar.getInstance()
                    calendar.add(Calendar.MINUTE, minutes)
                    val timeText = SimpleDateFormat("dd.MM.yyyy HH:mm").format(calendar.time)
                    val message = String.format(errorPattern, timeText)
                    showSnackbar(0, message)
                }
                500 -> {
                    showSnackbar(0, getString(R.string.snackbarError500))
                }
                503 -> {
                    showSnackbar(0, getString(R.string.snackbarError503))
                }
                -2 -> {
                    // -2 shows the same message as the offline case.
                    showSnackbar(0, getString(R.string.snackbarErrorConnection))
                }
                else -> {
                    // Unlisted codes, including -1 from onStart, get the generic message.
                    showSnackbar(0, getString(R.string.snackbarErrorException))
                }
            }
        } else {
            showSnackbar(0, getString(R.string.snackbarErrorException))
        }
    }

    /**
     * Re-applies the current toolbarType on the UI thread. setToolbarWhite and setToolbarColored
     * skip a type that is already set. The lasting effects are therefore the nav bar visibility
     * recomputed by setToolbarType and, when the type is 0, hideToolbars picking the white window
     * colors.
     */
    fun resetToolbarAsync() {
        runOnUiThread { setToolbarType(toolbarType, null) }
    }

    /**
     * Switches to the white toolbar. toolbarType is written last, so if a step throws, the type
     * stays unchanged and the next call tries the whole switch again.
     */
    fun setToolbarWhite() {
        if (toolbarType != toolbarTypeMain) {
            try {
                setSupportActionBar(toolbar)
                supportActionBar?.setDisplayShowTitleEnabled(false) // the screen's title is the toolbar's title text view, not the action bar's title
                window.setBackgroundDrawableResource(R.color.solidWhiteBackgroundColor)
                supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.actionBarWhiteBackgroundColor)))
                window.statusBarColor = ContextCompat.getColor(this, R.color.statusBarWhiteBackgroundColor)
                setAppearanceDefault()
                toolbar.visibility = View.VISIBLE
                toolbarColored.visibility = View.GONE
                blueBG.visibility = View.GONE
                toolbarType = toolbarTypeMain
            } catch (e: Exception) { }
        }
    }

    /**
     * Colored counterpart of setToolbarWhite, used for the blue, pin pad and splash types; all
     * three are recorded as toolbarTypeBlue.
     */
    fun setToolbarColored() {
        if (toolbarType != toolbarTypeBlue) {
            try {
                setSupportActionBar(toolbarColored)
                supportActionBar?.setDisplayShowTitleEnabled(false) // the screen's title is the toolbar's title text view, not the action bar's title
                window.setBackgroundDrawableResource(R.color.gradientWindowBackgroundEndColor)
                supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.actionBarColorBackgroundColor)))
                window.statusBarColor = ContextCompat.getColor(this, R.color.statusBarColorBackgroundColor)
                setAppearanceDefault()
                toolbar.visibility = View.GONE
                toolbarColored.visibility = View.VISIBLE
                blueBG.visibility = View.VISIBLE
                toolbarType = toolbarTypeBlue
            } catch (e: Exception) { }
        }
    }

    /**
     * Hides both toolbars and the backdrop and colors the window. A null colorType keeps the
     * colors of the current type: colored when toolbarType is blue, white otherwise. Splash and
     * pin pad use the colored window with their own status bar colors, blue uses the colored one,
     * and any other value uses white. The hiding and toolbarType = 0 sit outside the try, so they
     * happen even when coloring fails.
     */
    fun hideToolbars(colorType: Int?) {
        val blueType = toolbarTypeBlue
        try {
            if (colorType == null) {
                if (toolbarType == blueType) {
                    window.setBackgroundDrawableResource(R.color.gradientWindowBackgroundEndColor)
                    supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.actionBarColorBackgroundColor)))
                    window.statusBarColor = ContextCompat.getColor(this, R.color.statusBarColorBackgroundColor)
                    setAppearanceDefault()
                } else {
                    window.setBackgroundDrawableResource(R.color.solidWhiteBackgroundColor)
                    supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.actionBarWhiteBackgroundColor)))
                    window.statusBarColor = ContextCompat.getColor(this, R.color.statusBarWhiteBackgroundColor)
                    setAppearanceDefault()
                }
            } else if (colorType == toolbarTypeSplash) {
                window.setBackgroundDrawableResource(R.color.gradientWindowBackgroundEndColor)
                supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.actionBarColorBackgroundColor)))
                window.statusBarColor = ContextCompat.getColor(this, R.color.statusBarSplashColor)
                setAppearanceDefault()
            } else if (colorType == toolbarTypePinpad) {
                window.setBackgroundDrawableResource(R.color.gradientWindowBackgroundEndColor)
                supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.actionBarColorBackgroundColor)))
                window.statusBarColor = ContextCompat.getColor(this, R.color.statusBarPinpadColor)
                setAppearanceDefault()
            } else if (colorType == blueType) {
                window.setBackgroundDrawableResource(R.color.gradientWindowBackgroundEndColor)
                supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.actionBarColorBackgroundColor)))
                window.statusBarColor = ContextCompat.getColor(this, R.color.statusBarColorBackgroundColor)
                setAppearanceDefault()
            } else {
                window.setBackgroundDrawableResource(R.color.solidWhiteBackgroundColor)
                supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.actionBarWhiteBackgroundColor)))
                window.statusBarColor = ContextCompat.getColor(this, R.color.statusBarWhiteBackgroundColor)
                setAppearanceDefault()
            }
        } catch (e: Exception) { }
        toolbar.visibility = View.GONE
        toolbarColored.visibility = View.GONE
        blueBG.visibility = View.GONE
        toolbarType = 0
    }

    /**
     * Every toolbar style calls this, so status bar icons keep the light-colored appearance on
     * both white and colored backgrounds.
     */
    private fun setAppearanceDefault() {
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
    }

    /**
     * Stores the choice for loadingEnd and onResume, and applies it at once when an action bar
     * exists.
     */
    fun setHomeAsUpEnabled(boolean: Boolean) {
        homeAsUpEnabled = boolean
        if (supportActionBar != null) supportActionBar!!.setDisplayHomeAsUpEnabled(boolean)
    }

    /**
     * Runs on each loading change; a value counts as finished unless it is true, so null values
     * from loads never started do not block. When all six are finished and a language change is
     * pending, the activity restarts as a new task with new_language, which onCreate routes to
     * processLaunchIntent and then the profile tab. Otherwise the overlay ends, except while the
     * signup screen shows its services part. While loads are still running, a pending language
     * change keeps the overlay up.
     */
    fun checkLoadingFinished() {
        if (regionMapViewModel.loading.value != true && faqModel.loading.value != true && newsViewModel.loading.value != true
            && infoModel.loading.value != true && bannersModel.loading.value != true && servicesViewModel.loading.value != true) {
            if (reloadRequested) reloadRequested = false
            if (languageChanged) {
                languageChanged = false
                val intent = Intent(App.instance, NewMainActivity::class.java)
                intent.putExtra("new_language", true)
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                overridePendingTransition(R.anim.no_animation, R.anim.no_animation)
            } else {
                if (signupFragment?.isVisible == true) {
                    if (signupFragment?.servicesFragment?.isVisible == true) return
                }
                Logger.log("LOADING CHECK ", "STOP", false)
                loadingEnd()
            }
        } else if (languageChanged) {
            loadingStart()
        }
    }

    /**
     * Shows or hides the bar and its shadow together.
     */
    fun setNavigationVisible(visible: Boolean) {
        try {
            if (visible) {
                bottomNavigation.visibility = View.VISIBLE
                bottomNavShadow.visibility = View.VISIBLE
            } else {
                bottomNavigation.visibility = View.GONE
                bottomNavShadow.visibility = View.GONE
            }
        } catch (e: Exception) { }
    }

    /**
     * Name of the saved city for the current region group. The saved id defaults to the first
     * city's id, the loop keeps the last match, and an unknown id gives the first city's name.
     * Example: with cities A(1) and B(2), a saved 2 gives B and a saved 9 gives A.
     */
    private fun regionNameOrEmpty(): String {
        val list = cities
        return if (list.isNotEmpty()) {
            val groupName = SettingsKeys.getRegionalSettingsGroupName(SessionManager.regionGroup)
            val cityId = App.instance.getSharedPreferences(groupName, Context.MODE_PRIVATE).getInt("city", list[0].id)
            var name = list[0].name
            for (item in list) {
                if (item.id == cityId) name = item.name
            }
            name
        } else ""
    }

    /**
     * Restores the home toolbar only on the plain home screen, with no pinned sheet and no web
     * page; on any other screen it changes nothing.
     */
    fun updateHomeToolbarIcons(hideNews: Boolean) {
        if (homeFragment?.isVisible == true) {
            if (homeFragment?.let { !it.isVirtualCardSheetVisible() } == true) {
                if (homeFragment?.let { !it.isWebServiceVisible() } == true) {
                    if (hideNews) {
                        toolbarHomeNewsIconHolder.visibility = View.GONE
                    } else {
                        toolbarHomeNewsIconHolder.visibility = View.VISIBLE
                    }
                    toolbarHomeTitle.visibility = View.VISIBLE
                    toolbarHomeProfileIcon.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Shows the city sheet for the current region group. A saved id missing from the list is
     * replaced by the first city's id, which is then re-read as the sheet's selected id.
     */
    fun showCityPicker() {
        if (!exiting) {
            if (cityBottomSheet != null && cityBottomSheet!!.isVisible) {
                cityBottomSheet?.dismiss()
            }
            dismissBottomSheets()
            val citiesList = cities
            if (citiesList.isEmpty()) return
            val groupName = SettingsKeys.getRegionalSettingsGroupName(SessionManager.regionGroup)
            // Nothing is shown when no cities are loaded, since the list is indexed below.
            val savedCityId = App.instance.getSharedPreferences(groupName, Context.MODE_PRIVATE).getInt("city", citiesList[0].id)
            var selectedCity = citiesList[0]
            for (city in citiesList) {
                if (city.id == savedCityId) {
                    selectedCity = city
                }
            }

            // Example: with a saved 9 and cities A(1), B(2), A is chosen and 1 is saved.
            if (selectedCity.id != savedCityId) {
                val preferencesName = SettingsKeys.getRegionalSettingsGroupName(SessionManager.regionGroup)
                // commit writes synchronously, so the read just below sees the new id.
                App.instance.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit().putInt("city", selectedCity.id).commit()
            }
            // The sheet gets a copy, so later changes to cities do not alter the list it shows.
            val citiesCopy: ArrayList<MapListItem> = ArrayList(citiesList)
            val preferencesName = SettingsKeys.getRegionalSettingsGroupName(SessionManager.regionGroup)
            val selectedCityId = App.instance.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getInt("city", selectedCity.id)
            // The root's height sizes the sheet; rootView must already be bound, as onCreate does.
            val containerHeight = rootView!!.height
            cityBottomSheet = CityBottomSheetFragment(citiesCopy, selectedCityId, containerHeight)
            // On a pick, CitySelectionHandler compares the city with the one selected before. When
            // it differs, it switches the session city and reloads regions. selectedCity then
            // moves on, so a second pick in the same sheet is compared with the first pick.
            // Example: with a saved 2, picking 3 switches, and picking 3 again does nothing.
            cityBottomSheet!!.onCitySelected = { city: MapListItem ->
                CitySelectionHandler(Ref.ObjectRef<MapListItem>().apply { element = selectedCity })(city)
                selectedCity = city
                val name = SettingsKeys.getRegionalSettingsGroupName(SessionManager.regionGroup)
                App.instance.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt("city", city.id).commit()
            }
            cityBottomSheet?.show(supportFragmentManager, "CityBottomSheetDialogFragment")
        }
    }

    /**
     * Sets both toolbars' titles and the subtitle. Home mode puts the title in the home title view
     * and hides the plain ones; the news icon shows unless home has a pinned sheet or web page.
     * Other modes hide all home views. Outside home mode an empty subtitle is hidden. When
     * clickable, the home title (home mode) or the subtitle (otherwise) opens the city picker;
     * when not clickable, the subtitle is shown unclickable.
     */
    fun setToolbarTitles(title: String, subtitle: String?, clickable: Boolean, home: Boolean) {
        Logger.log("ToolbarTitlesParams", "title=$title | city=$clickable | subtitle=$subtitle | home = $home", false)
        toolbarTitle.text = title
        toolbarColoredTitle.text = title
        if (home) {
            toolbarHomeTitle.text = title

            toolbarTitle.visibility = View.GONE
            toolbarColoredTitle.visibility = View.GONE

            val home = homeFragment
            if (home != null && home.isVisible
                && (home.isVirtualCardSheetVisible() || home.isWebServiceVisible())) {
                toolbarHomeNewsIconHolder.visibility = View.GONE
            } else {
                toolbarHomeNewsIconHolder.visibility = View.VISIBLE
            }
        } else {
            toolbarHomeTitle.text = ""

            toolbarTitle.visibility = View.VISIBLE
            toolbarColoredTitle.visibility = View.VISIBLE
            toolbarHomeProfileIcon.visibility = View.GONE
            toolbarHomeTitle.visibility = View.GONE
            toolbarHomeNewsIconHolder.visibility = View.GONE
        }
        // The plain title is reset to the unclickable color on every call.
        setTitleColor(R.color.appToolbarTitleUnclickableColor, toolbarTitle)
        if (subtitle.isNullOrEmpty() && !home) {
            toolbarSubtitle.visibility = View.GONE
        } else {
            if (clickable) {
                if (home) {
                    toolbarSubtitle.visibility = View.GONE
                    toolbarHomeTitle.text = title
                    setTitleColor(R.color.appToolbarCityHomeColor, toolbarHomeTitle)
                    toolbarHomeTitle.setOnClickListener { if (clickable) showCityPicker() }
                } else {
                    toolbarSubtitle.visibility = View.VISIBLE
                    toolbarSubtitle.text = subtitle
                    setTitleColor(R.color.appToolbarSubtitleClickableColor, toolbarSubtitle)
                    toolbarSubtitle.setOnClickListener { if (clickable) showCityPicker() }
                }
            } else {
                toolbarSubtitle.visibility = View.VISIBLE
                toolbarSubtitle.text = subtitle
                setTitleColor(R.color.appToolbarSubtitleUnclickableColor, toolbarSubtitle)
                // An empty listener replaces any earlier city picker listener on the subtitle.
                toolbarSubtitle.setOnClickListener { }
            }
        }
    }

    /**
     * Colors are resolved through App.instance.
     */
    private fun setTitleColor(resourceId: Int, view: TextView) {
        view.setTextColor(ContextCompat.getColor(App.instance, resourceId))
    }

    /**
     * Sets a non-home title with the saved city as a clickable subtitle. An empty city list gives
     * an empty subtitle, which is then hidden.
     */
    fun setTitleWithCity(title: String) {
        updateToolbarTitle(title, regionNameOrEmpty(), this, true)
    }

    /**
     * Shows the PIN pad. Type 0 with the pin pad color hides the toolbars, the backdrop is shown,
     * and cardViewMessage and isLogicCard go to the new PinPadFragment. The pad slides in from the
     * top while the old screen leaves without animation.
     */
    fun goToPinpadFragment(cardViewMessage: Int, isLogicCard: Boolean) {
        setToolbarType(NO_VALUE, toolbarTypePinpad)
        blueBG.visibility = View.VISIBLE
        dismissBottomSheets()
        hideSnackbar()
        if (drawerBottomSheet != null) {
            if (drawerBottomSheet!!.isVisible) {
                drawerBottomSheet!!.dismiss()
            }
        }

        try { resetToolbarAsync() } catch (e: Exception) { }

        pinpadFragment = PinPadFragment(cardViewMessage, isLogicCard)
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_without_anim)
            replace(R.id.content, pinpadFragment!!, "pinpad_fragment")
        }.commit()
        updateToolbarTitle("", null, this)
    }

    /**
     * Cancels every coroutine still running in lifecycleScope, such as an earlier navigation,
     * before launching the operations list through OperationsListFragmentLauncher.
     */
    fun goToOperationsFragment() {
        lifecycleScope.coroutineContext.cancelChildren()
        lifecycleScope.launch {
            if (drawerBottomSheet != null) { if (drawerBottomSheet!!.isVisible) drawerBottomSheet!!.dismiss() }
            OperationsListFragmentLauncher(this, this@NewMainActivity, null).launch()
        }
    }

    /**
     * With a user id, selecting the card tab lets onNavItemSelected show the card screen. A guest
     * without one gets the registration snackbar; otherwise only the sheets are closed.
     */
    fun goToCardOrHome() {
        blueBG.visibility = View.GONE
        dismissBottomSheets()
        if (SessionManager.hasUserId()) {
            bottomNavigation.selectedItemId = cardItemId
        } else if (App.isGuest) {
            showRegistrationSnackbar()
        }
    }

    /**
     * refresh = true on a visible home screen only refreshes it in place. Otherwise a new
     * HomeFragment gets the region name and the flag, the white toolbar is set, and the region
     * name becomes the clickable home title.
     */
    fun goToHomeFragment(refresh: Boolean) {
        if (refresh) {
            if (homeFragment?.isVisible == true) {
                homeFragment!!.refresh()
                return
            }
        }
        blueBG.visibility = View.GONE
        dismissBottomSheets()
        hideSnackbar()
        if (drawerBottomSheet != null) { if (drawerBottomSheet!!.isVisible) drawerBottomSheet!!.dismiss() }
        try { resetToolbarAsync() } catch (e: Exception) { }

        val name = regionNameOrEmpty()
        homeFragment = HomeFragment(name, refresh)
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_slide_in_bottom)
            replace(R.id.content, homeFragment!!, "home_fragment")
        }.commit()
        setToolbarType(toolbarTypeMain, null)
        setToolbarTitles(name, null, true, true)
        setHomeAsUpEnabled(false)
        // Clears App.firstNavigation for signed-in users. While it is set, the drawer index in
        // onNavItemSelected uses entry 10 or 18.
        if (!App.isGuest && App.firstNavigation) {
            App.firstNavigation = false
        }
    }

    /**
     * Cancels the other coroutines in lifecycleScope, then shows the map in a new one. The loading
     * overlay starts here and is ended here only when building the screen fails.
     */
    fun goToMapFragment() {
        lifecycleScope.coroutineContext.cancelChildren()
        lifecycleScope.launch {
            setToolbarType(toolbarTypeMain, null)
            blueBG.visibility = View.GONE
            dismissBottomSheets()
            hideSnackbar()

            try { resetToolbarAsync() } catch (e: Exception) { }

            loadingStart()

            if (drawerBottomSheet != null) {
                if (drawerBottomSheet!!.isVisible) {
                    drawerBottomSheet!!.dismiss()
                }
            }
            try {
                mapFragment = MapFragment()
                supportFragmentManager.beginTransaction().apply {
                    replace(R.id.content, mapFragment!!, "map_fragment")
                }.commit()

                setHomeAsUpEnabled(false)
                updateToolbarTitle(getString(R.string.appBarTitleServicePoints), null, this@NewMainActivity)
            } catch (e: Exception) {
                Logger.log("LOADING STOP", "3", false)
                loadingEnd()
            }
        }
    }

    /**
     * When the list is hidden under a visible news item, the item is hidden and the list shown in
     * one transaction, which keeps the list without reloading. Otherwise a new list replaces the
     * content under the loading overlay.
     */
    fun goToNewsListFragment() {
        lifecycleScope.launch {
            hideSnackbar()
            setToolbarType(toolbarTypeMain, null)
            blueBG.visibility = View.GONE
            try { resetToolbarAsync() } catch (e: Exception) { }
            if (drawerBottomSheet != null) { if (drawerBottomSheet!!.isVisible) drawerBottomSheet!!.dismiss() }
            dismissBottomSheets()

            if ((newsListFragment != null) && (newsFragment != null) && newsListFragment!!.isHidden) {
                if (newsFragment!!.isVisible) {
                    supportFragmentManager.beginTransaction().apply {
                        setCustomAnimations(R.anim.fragment_transition_without_anim, R.anim.fragment_transition_slide_in_right)
                        hide(newsFragment!!)
                        show(newsListFragment!!)
                    }.commit()
                    setHomeAsUpEnabled(false)
                    updateToolbarTitle(getString(R.string.appBarTitleNews), null, this@NewMainActivity)
                    return@launch
                }
            }
            loadingStart()
            newsListFragment = NewsListFragment()
            supportFragmentManager.beginTransaction().apply { replace(R.id.content, newsListFragment!!, "news_list_fragment") }.commit()
            setHomeAsUpEnabled(false)
            updateToolbarTitle(getString(R.string.appBarTitleNews), null, this@NewMainActivity)
        }
    }

    /**
     * Opens a drawer entry: 10 profile, 12 operations, 14 news, 15 FAQ, 16 about, 17 support.
     * Other values only select the menu tab.
     */
    fun handleDrawerItem(item: Int) {
        if (!exiting) {
            blueBG.visibility = View.GONE
            Logger.log("DRAWER", "1", false)
            if (!refreshPending) {
                // drawerOpen is set opposite to the drawer's visibility just before the menu tab
                // is selected. If the drawer is visible, this gives false, and the menu branch
                // then finds the drawer visible and closes sheets. If it is hidden, this gives
                // true, and the branch skips reopening it. Either way the drawer is not shown
                // again and drawerOpen ends false.
                drawerOpen = !(drawerBottomSheet?.isVisible == true)
                bottomNavigation.selectedItemId = menuItemId
                when (item) {
                    10 -> goToProfileFragment(false)
                    12 -> goToOperationsFragment()
                    14 -> goToNewsListFragment()
                    15 -> goToFaqFragment()
                    16 -> {
                        setToolbarType(toolbarTypeMain, null)
                        blueBG.visibility = View.GONE
                        dismissBottomSheets()
                        hideSnackbar()
                        if (drawerBottomSheet != null) if (drawerBottomSheet!!.isVisible) drawerBottomSheet!!.dismiss()

                        try { resetToolbarAsync() } catch (e: Exception) { }

                        aboutFragment = AboutFragment()
                        supportFragmentManager.beginTransaction().apply {
                            setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_slide_in_bottom)
                            replace(R.id.content, aboutFragment!!, "about_fragment")
                        }.commit()

                        setHomeAsUpEnabled(false)
                        updateToolbarTitle(getString(R.string.appBarTitleAbout), null, this)
                    }
                    17 -> goToSupportFragment()
                }
            } else {
                // While a refresh is pending only the menu tab is selected, and that selection
                // clears refreshPending.
                bottomNavigation.selectedItemId = menuItemId
            }
        }
    }

    /**
     * Uses the profile tab when it exists, otherwise drawer item 10.
     */
    fun selectProfileTab() {
        if (!exiting) {
            blueBG.visibility = View.GONE
            dismissBottomSheets()
            if (hasMenuItem(profileItemId)) {
                Logger.log("selectNavProfile", "itemAvailable", false)
                bottomNavigation.selectedItemId = profileItemId
            } else {
                Logger.log("selectNavProfile", "selectNavOther", false)
                handleDrawerItem(10)
            }
        }
    }

    /**
     * Shows a new ProfileFragment with the given flag and ends the loading overlay. On a signed-in
     * user's first navigation it also selects R.id.drawer and clears the flag.
     */
    fun goToProfileFragment(profileAsList: Boolean) {
        Logger.log("Go to", "PROFILE", false)
        blueBG.visibility = View.GONE
        dismissBottomSheets()
        hideSnackbar()
        if (drawerBottomSheet != null) if (drawerBottomSheet!!.isVisible) drawerBottomSheet!!.dismiss()

        try { resetToolbarAsync() } catch (e: Exception) { }

        profileFragment = ProfileFragment(profileAsList)
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_slide_in_bottom)
            replace(R.id.content, profileFragment!!, "profile_fragment")
        }.commit()

        Logger.log("LOADING STOP", "4", false)
        loadingEnd()

        if (!App.isGuest && App.firstNavigation) {
            bottomNavigation.selectedItemId = R.id.drawer
            App.firstNavigation = false
        }
    }

    /**
     * Same pattern as the other screens; here the backdrop hiding is wrapped in try.
     */
    fun goToSupportFragment() {
        hideSnackbar()
        setToolbarType(toolbarTypeMain, null)
        try { blueBG.visibility = View.GONE } catch (e: Exception) { }
        if (drawerBottomSheet != null) { if (drawerBottomSheet!!.isVisible) drawerBottomSheet!!.dismiss() }
        try { resetToolbarAsync() } catch (e: Exception) { }
        dismissBottomSheets()
        supportFragment = SupportFragment()
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_slide_in_bottom)
            replace(R.id.content, supportFragment!!, "support_fragment")
        }.commit()
        setHomeAsUpEnabled(false)
        updateToolbarTitle(getString(R.string.appBarTitleSupport), null, this)
    }

    /**
     * Selects the home item directly. With no home item in the menu, the selection has no effect.
     */
    fun selectHomeItem() {
        blueBG.visibility = View.GONE
        dismissBottomSheets()
        bottomNavigation.selectedItemId = homeItemId
    }

    fun selectMapTab() {
        blueBG.visibility = View.GONE
        dismissBottomSheets()
        bottomNavigation.selectedItemId = mapItemId
    }

    /**
     * Falls back from the home tab to the card screen, when the card tab exists and a user id is
     * known, and then to the profile tab.
     */
    fun selectHomeTab() {
        Logger.log("selectNavProfile", "selectNavMain", false)
        blueBG.visibility = View.GONE
        dismissBottomSheets()
        if (hasMenuItem(homeItemId)) {
            bottomNavigation.selectedItemId = homeItemId
        } else {
            if (hasMenuItem(cardItemId) && SessionManager.hasUserId()) {
                goToCardOrHome()
                return
            }
            selectProfileTab()
        }
    }

    fun selectServicesTab() {
        blueBG.visibility = View.GONE
        dismissBottomSheets()
        bottomNavigation.selectedItemId = servicesItemId
    }

    /**
     * True only when the card screen is shown in NFC mode 1.
     */
    fun isNfcCardScreenVisible(): Boolean =
        transportCardFragment?.isVisible == true && FeatureFlags.hasNfcMode1() && transportCardFragment?.isCardScreenVisible == true

    /**
     * An exception from isVisible counts as not visible.
     */
    fun isSplashVisible(): Boolean {
        var visible = false
        try {
            if (splashFragment?.isVisible == true) visible = true
        } catch (e: Exception) { }
        return visible
    }

    /**
     * All given permissions must be granted (0 is PERMISSION_GRANTED); an empty array returns
     * true.
     */
    fun hasPermissions(permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != 0) {
                return false
            }
        }
        return true
    }

    /**
     * Closes the drawer and city sheets if shown and resets the toolbar, which also recomputes
     * bottom navigation visibility.
     */
    fun dismissBottomSheets() {
        Logger.log("WithoutDrawer", drawerOpen.toString(), false)
        if (drawerBottomSheet != null) { if (drawerBottomSheet!!.isVisible) drawerBottomSheet!!.dismiss() }
        if (cityBottomSheet != null) { if (cityBottomSheet!!.isVisible) cityBottomSheet?.dismiss() }
        try { resetToolbarAsync() } catch (e: Exception) { }
    }

    /**
     * Shows the registration prompt through the shared SnackbarManager instance. Its static
     * message, action and listener are cleared and pending handler callbacks removed before the
     * new values are set, so nothing from an earlier snackbar carries into this one. The action
     * opens signup in register mode, and the duration is 5000.
     */
    fun showRegistrationSnackbar() {
        snackbarManager?.dismiss()
        SnackbarManager.message = ""
        SnackbarManager.actionText = ""
        SnackbarManager.actionListener = null
        try { SnackbarManager.handler?.removeCallbacksAndMessages(null) } catch (e: Exception) { }
        SnackbarManager.fragmentManager = supportFragmentManager
        if (SnackbarManager.instance == null) {
            SnackbarManager.instance = SnackbarManager()
        }
        snackbarManager = SnackbarManager.instance!!
        val actionText = getString(R.string.snackbarRegistrationButton)
        SnackbarManager.actionListener = View.OnClickListener { goToSignupFragment(true) }
        SnackbarManager.actionText = actionText
        val manager = snackbarManager
        manager?.duration = 5000
        if (manager != null) {
            SnackbarManager.message = getString(R.string.snackbarRegistrationMessage)
        }
        Logger.log("SNACKBAR", "SHOW ACTIVITY1", false)
        snackbarManager?.show()
    }

    /**
     * Both loading methods do their view work in lifecycleScope coroutines, so it runs on the main
     * thread and is skipped once the lifecycle is destroyed. The blue overlay is chosen for the
     * splash and pin pad toolbar types.
     */
    fun loadingStart() {
        try {
            Logger.log("LOADING_START", "!!!", false)
            lifecycleScope.launch {
                loading = true
                if (toolbarType == toolbarTypeSplash || toolbarType == toolbarTypePinpad) {
                    loadViewBlue.visibility = View.VISIBLE
                } else {
                    loadView.visibility = View.VISIBLE
                }
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
            }
        } catch (e: Exception) { }
    }

    /**
     * Hides both overlays and restores the remembered up-arrow state.
     */
    fun loadingEnd() {
        lifecycleScope.launch {
            try {
                Logger.log("LOADING_END", "!!!", false)
                loading = false
                loadView.visibility = View.GONE
                loadViewBlue.visibility = View.GONE
                if (supportActionBar != null) supportActionBar!!.setDisplayHomeAsUpEnabled(homeAsUpEnabled)
            } catch (e: Exception) { }
        }
    }

    /**
     * A null message becomes an empty string for the coroutine.
     */
    fun openOperation(operation: OperationItem, propertiesMessage: String?) {
        lifecycleScope.launch { GoToOperationFragmentCoroutine(operation, propertiesMessage ?: "").invoke(this) }
    }

    /**
     * Shows signup in register or sign-in mode, hiding the bottom navigation first. Signup is one
     * of the screens for which setToolbarType keeps the bar hidden while it is visible.
     */
    fun goToSignupFragment(register: Boolean) {
        updateToolbarTitle("", null, this)
        blueBG.visibility = View.GONE
        dismissBottomSheets()
        hideSnackbar()
        if (drawerBottomSheet != null) { if (drawerBottomSheet!!.isVisible) drawerBottomSheet!!.dismiss() }
        try { resetToolbarAsync() } catch (e: Exception) { }
        bottomNavigation.visibility = View.GONE
        bottomNavShadow.visibility = View.GONE
        signupFragment = SignupFragment(register)
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_slide_in_bottom)
            replace(R.id.content, signupFragment!!, "signup_fragment")
        }.commit()
        setToolbarType(toolbarTypeMain, null)
        setHomeAsUpEnabled(false)
    }

    /**
     * Only the snackbar hiding happens right away; the rest, including the loading overlay, runs
     * in a lifecycleScope coroutine.
     */
    fun goToFaqFragment() {
        hideSnackbar()

        lifecycleScope.launch {
            setToolbarType(toolbarTypeMain, null)
            blueBG.visibility = View.GONE

            try { resetToolbarAsync() } catch (e: Exception) { }

            dismissBottomSheets()
            loadingStart()

            if (drawerBottomSheet != null) { if (drawerBottomSheet!!.isVisible) drawerBottomSheet!!.dismiss() }
            try {
                faqFragment = MainFragment()
                supportFragmentManager.beginTransaction().apply {
                    replace(R.id.content, faqFragment!!, "faq_fragment")
                }.commit()
                setHomeAsUpEnabled(false)
                updateToolbarTitle(getString(R.string.appBarTitleFAQ), null, this@NewMainActivity)
            } catch (e: Exception) { }
        }
    }

    /**
     * Clears the current profiles, then asks for them again. The first call instead registers
     * observers for three WorkManager tags. Each observer reruns the update whenever the work for
     * its tag changes, including for the first value delivered. checkVirtualCards runs in every
     * case.
     */
    fun updatePresentCardProfiles() {
        try {
            Logger.log("PROFILE_CHECK", "updatePresentCardProfiles workManagerObserveStart", false)
            Logger.log("NITECORE", "updatePresentCardProfiles() workManagerObserveStart", false)
            virtualCardViewModel.clearPresentProfiles()
            if (cardProfilesObserved) {
                virtualCardViewModel.updatePresentCardProfiles()
            } else {
                WorkManagerImpl.getInstance(App.instance).getWorkInfosByTagLiveData(CardsCheckKeys.PAY_CARDS_CHECK).observe(this) { virtualCardViewModel.updatePresentCardProfiles() }
                WorkManagerImpl.getInstance(App.instance).getWorkInfosByTagLiveData(CardsCheckKeys.PROCESSING_CARDS_CHECK).observe(this) { virtualCardViewModel.updatePresentCardProfiles() }
                WorkManagerImpl.getInstance(App.instance).getWorkInfosByTagLiveData(CardsCheckKeys.BACKGROUND_CARDS_CHECK).observe(this) { virtualCardViewModel.updatePresentCardProfiles() }
                cardProfilesObserved = true
            }
        } catch (e: Exception) { }
        try {
            virtualCardViewModel.checkVirtualCards()
        } catch (e: Exception) { }
    }

    /**
     * Applies a toolbar style and recomputes bottom navigation visibility. The bar is hidden while
     * signup, splash, the pin pad, the card payment screen or the issue info screen is visible,
     * and shown otherwise. Type 0 hides the toolbars with the colors of colorType; main is white;
     * blue, pin pad and splash are colored; any other value hides them with the colors of the
     * current type.
     */
    fun setToolbarType(type: Int, colorType: Int?) {
        Logger.log("setToolbarType_A", type.toString(), false)
        try {
            setNavigationVisible(!((signupFragment != null && signupFragment!!.isVisible)
                    || (splashFragment != null && splashFragment!!.isVisible)
                    || (pinpadFragment != null && pinpadFragment!!.isVisible)
                    || (transportCardFragment != null && transportCardFragment!!.isPayFragmentVisible)
                    || (virtualCardIssueFragment?.infoFragment?.isVisible == true)))
        } catch (e: Exception) { }
        try {
            when (type) {
                0 -> hideToolbars(colorType)
                toolbarTypeMain -> setToolbarWhite()
                toolbarTypeBlue -> setToolbarColored()
                toolbarTypePinpad -> setToolbarColored()
                toolbarTypeSplash -> setToolbarColored()
                else -> hideToolbars(null)
            }
        } catch (e: Exception) { }
    }

    /**
     * Feedback slides in from the left and enables the up arrow; profileScreen goes to the new
     * FeedbackFragment.
     */
    fun goToFeedbackFragment(profileScreen: Boolean) {
        hideSnackbar()
        setToolbarType(toolbarTypeMain, null)
        blueBG.visibility = View.GONE

        try { resetToolbarAsync() } catch (e: Exception) { }

        dismissBottomSheets()

        feedbackFragment = FeedbackFragment(profileScreen)
        try {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.fragment_transition_slide_in_left, R.anim.fragment_transition_without_anim)
            transaction.replace(R.id.content, feedbackFragment!!, "feedback_fragment")
            transaction.commit()
            setHomeAsUpEnabled(true)
            updateToolbarTitle(getString(R.string.appBarTitleFeedback), null, this)
        } catch (e: Exception) { }
    }

    /**
     * Opens a file chooser for the web page on the services or home screen. If a page is waiting
     * for a chooser and the camera is not granted, permission is requested as flow 4 and the
     * method returns. handlePendingPermissionRequest then calls it again.
     */
    fun openImageChooser() {
        try {
            val cameraPermission = arrayOf(Manifest.permission.CAMERA)
            try {
                // The waiting flag is consumed here, services first, so the permission request
                // happens at most once per page request.
                var awaitingChooser = false

                val services = servicesFragment
                if (services != null) {
                    awaitingChooser = try {
                        val webClient = services.webServiceFragment
                        if (webClient != null && webClient.isAwaitingFileChooser) {
                            webClient.isAwaitingFileChooser = false
                            true
                        } else false
                    } catch (e: Exception) { false }
                }

                if (!awaitingChooser) {
                    val home = homeFragment
                    if (home != null) {
                        awaitingChooser = try {
                            val webClient = home.webServiceFragment
                            if (webClient != null && webClient.isAwaitingFileChooser) {
                                webClient.isAwaitingFileChooser = false
                                true
                            } else false
                        } catch (e: Exception) { false }
                    }
                }

                if (awaitingChooser && !hasPermissions(cameraPermission)) {
                    pendingPermissionRequest = 4
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 0)
                    return
                }
            } catch (e: Exception) { }

            // The camera entry is dropped when the camera is not granted, no app handles capture,
            // or the temp file or its URI cannot be made.
            var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            if (hasPermissions(cameraPermission)) {
                try {
                    photoBytes = null
                    Logger.log("TakePhoto", "createImageFile", false)
                    createImageFile()
                    Logger.log("TakePhoto", "createIntent", false)
                    if (takePictureIntent!!.resolveActivity(packageManager) != null) {
                        Logger.log("TakePhoto", "createauthorites", false)
                        // The authority has to match the FileProvider declared for the app;
                        // otherwise getUriForFile throws and the camera entry is dropped.
                        val authorities = "$packageName.fileprovider"
                        Logger.log("TakePhoto", "createUri", false)
                        photoUri = FileProvider.getUriForFile(this, authorities, photoFile!!)
                        Logger.log("TakePhoto", "createputExtra", false)
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    } else takePictureIntent = null
                } catch (e: Exception) { takePictureIntent = null }
            } else takePictureIntent = null

            // Any file type may be picked; the camera, when allowed, is offered as an extra choice
            // beside it.
            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = "*/*"

            val takePictureIntents: Array<Parcelable> = if (takePictureIntent != null) arrayOf(takePictureIntent) else arrayOf()
            val chooserIntent = Intent(Intent.ACTION_CHOOSER)
            chooserIntent.putExtra(Intent.EXTRA_INTENT, i)
            chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.servicesFilePickerTitle))
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, takePictureIntents)
            // The result comes back to onActivityResult under filePickerRequest.
            startActivityForResult(chooserIntent, filePickerRequest)
        } catch (e: Exception) { }
    }

    /**
     * Picks a feedback photo. The first call after the feedback screen's setup consumes its
     * initialized flag and, if camera or storage is missing, requests both as flow 3. Afterwards,
     * camera alone starts the camera directly, and storage alone offers the gallery. Both together
     * give a chooser with the gallery plus the camera; neither shows the permission snackbar.
     */
    fun openPhotoPicker() {
        val cameraPermission = arrayOf(Manifest.permission.CAMERA)
        val storagePermission = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        try {
            var permissionsPending = false
            val feedback = feedbackFragment
            if (feedback != null) {
                if (feedback.initialized) {
                    feedback.initialized = false
                    permissionsPending = true
                }
            }
            if (permissionsPending && !hasPermissions(permissions)) {
                pendingPermissionRequest = 3
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ), 0)
                return
            }
        } catch (e: Exception) { }
        var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        var pickIntent: Intent? = null
        if (hasPermissions(cameraPermission)) {
            try {
                photoBytes = null
                Logger.log("TakePhoto", "createImageFile", false)
                createImageFile()
                Logger.log("TakePhoto", "createIntent", false)
                if (takePictureIntent!!.resolveActivity(packageManager) != null) {
                    Logger.log("TakePhoto", "createauthorites", false)
                    val authorities = "$packageName.fileprovider"
                    Logger.log("TakePhoto", "createUri", false)
                    photoUri = FileProvider.getUriForFile(this, authorities, photoFile!!)
                    Logger.log("TakePhoto", "createputExtra", false)
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                } else {
                    takePictureIntent = null
                }
            } catch (e: Exception) { takePictureIntent = null }
        } else {
            takePictureIntent = null
        }
        if (hasPermissions(storagePermission)) {
            pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI)
        }
        // With the camera not granted the capture intent is null, so this holds exactly when
        // neither permission is granted.
        if (!hasPermissions(cameraPermission) && (!hasPermissions(storagePermission) || pickIntent == null && takePictureIntent == null)) {
            showSnackbar(0, getString(R.string.snackbarErrorCameraPhotoPermission))
        } else {
            if (pickIntent != null) {
                val takePictureIntents: Array<Parcelable> = if (takePictureIntent != null) arrayOf(takePictureIntent) else arrayOf()
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, pickIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.feedbackPhotoPickerTitle))
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, takePictureIntents)
                startActivityForResult(chooserIntent, galleryRequest)
            } else if (takePictureIntent != null) {
                startActivityForResult(takePictureIntent, galleryRequest)
            }
        }
    }

    /**
     * Starts ScanActivity with 7763 (scanRequest) as the code when the camera is granted.
     * Otherwise it asks as flow 2, whose handler calls this again once every permission is
     * granted.
     */
    fun launchCameraWithPermission() {
        if (hasPermissions(arrayOf(Manifest.permission.CAMERA))) {
            startActivityForResult(Intent(this, ScanActivity::class.java), 7763)
        } else {
            pendingPermissionRequest = 2
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 0)
        }
    }

    /**
     * Called when the user is sent to the NFC payment settings; enableSurfaces ends the pending
     * state.
     */
    fun onNfcPaymentSettingsOpened() {
        paymentSettingsPending = true
    }

    fun isPaymentPending(): Boolean = paymentSettingsPending

    /**
     * Back from the NFC payment settings: makes this app's HCE service the preferred payment
     * handler again, as onResume does, and ends the pending state.
     */
    fun enableSurfaces() {
        paymentSettingsPending = false
        try {
            val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
            if (nfcAdapter != null) {
                CardEmulation.getInstance(nfcAdapter).setPreferredService(this, ComponentName(this, HCEService::class.java))
            }
        } catch (e: Exception) { }
    }

    /**
     * Stores the service and selects the services tab, which builds ServicesFragment with it. If
     * the services screen is already visible, the selection returns early and the service waits
     * for the next build.
     */
    fun setPendingService(service: ServiceItem) {
        pendingService = service
        selectServicesTab()
    }

    /**
     * Creates an empty temp file, with a random part between the tmp prefix and .jpg, in the app's
     * external pictures folder. A missing folder is created. A null folder throws from !!, and
     * callers catch that by dropping the camera option.
     */
    @Throws(IOException::class)
    fun createImageFile() {
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        photoFile = File.createTempFile("tmp", ".jpg", storageDir)
    }

    /**
     * Routes activity results. The in-app update code goes to the splash, galleryRequest to the
     * feedback photo, filePickerRequest to the web page chooser, and scanRequest to the card
     * number field; other codes are ignored. Only the file picker path continues past the try
     * block.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // deliverSelection marks a result that a visible web page can take. deliverEmpty marks a
        // failed visibility check and leads to a null delivery at the end.
        var deliverSelection = false
        var deliverEmpty = false
        try {
            App.setCurrentActivity(this)
            super.onActivityResult(requestCode, resultCode, data)
            // An update result for a hidden splash is dropped; if delivering throws, 0 is
            // delivered instead.
            if (requestCode == SplashFragment.getInAppUpdateCode()) {
                try {
                    if (splashFragment?.isVisible == true) splashFragment?.onUpdateResult(resultCode)
                } catch (e: Exception) {
                    splashFragment?.onUpdateResult(0)
                }
                return
            }
            if (requestCode == galleryRequest) {
                try {
                    if (resultCode == RESULT_OK) {
                        // A URI in the data means a gallery pick: the URI is compressed and the
                        // unused camera temp file deleted. Without one, the camera wrote to
                        // photoFile, which is compressed from its path and then deleted.
                        if (data != null && data.data != null) {
                            val originalUri = data.data
                            try {
                                photoBytes = ViewModelDelegates.compressImageUri(this, originalUri)
                            } catch (e: Exception) { }
                            photoFile?.delete()
                            val feedback = feedbackFragment
                            if (feedback != null) {
                                val bytes = photoBytes
                                if (bytes != null) feedback.showPhoto(bytes)
                            }
                            return
                        }
                        photoBytes = ViewModelDelegates.compressBitmapFile(photoFile!!.absolutePath, this, photoUri)
                        photoFile!!.delete()
                        val feedback = feedbackFragment
                        if (feedback != null) {
                            val bytes = photoBytes
                            if (bytes != null) feedback.showPhoto(bytes)
                        }
                        return
                    }
                    // Cancelled or failed: the temp file is removed and the overlay ended.
                    photoFile?.delete()
                    loadingEnd()
                    return
                } catch (e: Exception) {
                    Logger.log("GALLERY_BITMAP", "EXCEPTION ACTIVITY", false)
                    // Rethrown to the outer catch, which ends handling without delivering
                    // anything.
                    throw e
                }
            }
            // Whether a web page can take the result is decided here, and delivery happens after
            // the try. A non-OK result leaves both flags false.
            if (requestCode == filePickerRequest) {
                if (resultCode == RESULT_OK) {
                    try {
                        if (servicesFragment?.isVisible == true && servicesFragment?.isWebServiceVisible() == true) {
                            deliverSelection = true
                        } else if (homeFragment?.isVisible == true && homeFragment?.isWebServiceVisible() == true) {
                            deliverSelection = true
                        }
                    } catch (e: Exception) {
                        deliverEmpty = true
                    }
                }
                // When no web page can take the selection, null is still delivered so the page's
                // pending chooser callback is cancelled.
                if (!deliverSelection && !deliverEmpty) {
                    if (servicesFragment?.isVisible == true) {
                        servicesFragment?.deliverFileChooserResult(null)
                        return
                    }
                    homeFragment?.deliverFileChooserResult(null)
                    return
                }
            } else {
                // The number is filled in only while the card screen is still visible and data
                // came back.
                if (requestCode == scanRequest) {
                    if (transportCardFragment?.isCardScreenVisible == true && data != null) {
                        transportCardFragment?.fillCardNumberFromScan(data)
                    }
                }
                return
            }
        } catch (e: Exception) {
            // Any exception ends handling without a delivery.
            return
        }

        // A picked file is delivered by its data string, parsed as a URI; without data, the camera
        // photo URI is delivered. The services screen takes it when visible, else the home screen.
        if (deliverSelection) {
            try {
                if (data != null && data.data != null) {
                    Logger.log("FILECHOSER_CODE", "FILE", false)
                    val dataString = data.dataString
                    if (dataString != null) {
                        if (servicesFragment?.isVisible == true) {
                            servicesFragment?.deliverFileChooserResult(arrayOf(Uri.parse(dataString)))
                            return
                        }
                        homeFragment?.deliverFileChooserResult(arrayOf(Uri.parse(dataString)))
                    }
                    return
                }
                Logger.log("FILECHOSER_CODE", "PHOTO", false)
                if (photoFile?.absolutePath != null) {
                    if (servicesFragment?.isVisible == true) {
                        servicesFragment?.deliverFileChooserResult(arrayOf(photoUri!!))
                        return
                    }
                    homeFragment?.deliverFileChooserResult(arrayOf(photoUri!!))
                }
                return
            } catch (e: Exception) { }
        }

        // Reached when delivering the selection failed; null is sent so the web chooser is
        // cancelled, not left waiting.
        try {
            if (servicesFragment?.isVisible == true) {
                servicesFragment?.deliverFileChooserResult(null)
            } else {
                homeFragment?.deliverFileChooserResult(null)
            }
        } catch (e: Exception) { }
    }

    /**
     * Handles back by screen, in priority order. The splash closes the task. Signup and the inner
     * states of the home, card, issue, services, map, profile and pin pad screens get their own
     * handling, and other top screens return home. When nothing claims the press, a first press
     * shows a prompt and a second press within 3000 ms exits.
     */
    override fun onBackPressed() {
        if (!exiting) {
            Logger.log("BACK", "NOW", false)

            // The soft keyboard is hidden before any screen reacts.
            try {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val view: View? = currentFocus
                imm.hideSoftInputFromWindow(view?.windowToken, 0)
            } catch (e: Exception) { }

            if (splashFragment?.isVisible == true) {
                // finishAffinity ends this activity and those directly below it in the task that
                // share its affinity.
                splashFragment?.requireActivity()?.finishAffinity()
                return
            }

            hideSnackbar()

            if (signupFragment?.isVisible == true) {
                signupFragment?.onBackPressed()
                return
            }

            // On home, back first steps back in a web page or closes the pinned sheet; only the
            // plain home screen falls through.
            if (homeFragment?.isVisible == true) {
                if (homeFragment?.isVirtualCardSheetVisible() == true || homeFragment?.isWebServiceVisible() == true) {
                    val home = homeFragment
                    if (home != null) {
                        if (home.isWebServiceVisible()) home.webServiceFragment?.navigateBack()
                        if (home.isVirtualCardSheetVisible()) closePinnedNews(home)
                    }
                    return
                }
            }

            // On the card screen's inner steps, back goes to the card fragment. On the card screen
            // itself it goes home when a home tab exists; otherwise it falls through to the checks
            // below.
            if (transportCardFragment?.isVisible == true) {
                if (transportCardFragment?.isCardScreenVisible != true) {
                    transportCardFragment?.handleBack()
                    return
                }
                if (hasMenuItem(homeItemId)) {
                    selectHomeTab()
                    return
                }
            }

            if (virtualCardIssueFragment?.isVisible == true) {
                virtualCardIssueFragment?.handleBackPress()
                return
            }

            // Services: back inside a web page steps the page back; otherwise it goes home.
            if (servicesFragment?.isVisible == true) {
                if (servicesFragment?.isWebServiceVisible() == true) {
                    val services = servicesFragment
                    if (services != null && services.isWebServiceVisible()) services.webServiceFragment?.navigateBack()
                } else {
                    selectHomeTab()
                }
                return
            }

            if (mapFragment?.isVisible == true) {
                val listShown = mapFragment?.let { it.listView.visibility == View.VISIBLE } == true
                // With the list open and Play services there to show the map, back closes the list
                // first; otherwise it goes home unless the drawer is open, which is closed instead.
                if (!listShown || !BaseActivity.isGooglePlayAvailable) {
                    if (mapFragment?.drawer?.isOpen != true) {
                        selectHomeTab()
                        return
                    }
                }
                // Reached with the drawer open, or with the list shown while Play services are
                // available. The drawer is closed first; otherwise the list is hidden and the list
                // and map menu icons are swapped back.
                val map = mapFragment!!
                if (map.drawer?.isOpen == true) {
                    map.drawer?.close()
                } else if (map.listView.visibility == View.VISIBLE) {
                    map.requireActivity() as BaseActivity
                    if (BaseActivity.isGooglePlayAvailable) {
                        try {
                            val listItem = map.menu.findItem(R.id.listIconMenu)
                            val mapItem = map.menu.findItem(R.id.mapIconMenu)
                            listItem.isVisible = true
                            mapItem.isVisible = false
                        } catch (e: Exception) { }
                        map.listView.visibility = View.GONE
                        map.listTopHolder.visibility = View.GONE
                    }
                }
                return
            }

            // These screens return to the home tab.
            if (operationFragment?.isVisible == true) { selectHomeTab(); return }
            if (newsListFragment?.isVisible == true) { selectHomeTab(); return }
            if (faqFragment?.isVisible == true) { selectHomeTab(); return }
            if (aboutFragment?.isVisible == true) { selectHomeTab(); return }

            // Profile: while its child fragment is not visible, the profile screen handles back
            // itself. With the child visible, back goes home when a home tab exists, or when a
            // card tab exists and a user id is known. Otherwise it falls through to the checks
            // below.
            if (profileFragment?.isVisible == true) {
                if (profileFragment?.childFragment?.isVisible != true) {
                    profileFragment!!.handleBack()
                    return
                }
                if (hasMenuItem(homeItemId)) {
                    selectHomeTab()
                    return
                }
                if (hasMenuItem(cardItemId) && SessionManager.hasUserId()) {
                    selectHomeTab()
                    return
                }
            }

            if (supportFragment?.isVisible == true) { selectHomeTab(); return }

            if (pinpadFragment?.isVisible == true) {
                val pinpad = pinpadFragment
                // A PIN pad with action 8900 falls through to the later checks. For other actions:
                // 8901 or 8903 with digits entered clears the digits. Otherwise, 8901 and 8903
                // first turn off the PIN-secure setting; 8903 then opens signup and any other
                // action closes the pad. Example: 8901 with two digits entered clears the dots,
                // and a second back closes the pad.
                if (!(pinpad != null && pinpad.actionFragment == 8900)) {
                    if (pinpad != null) {
                        val action = pinpad.actionFragment
                        if (action != 8901 && action != 8903 || pinpad.enteredPin.isEmpty()) {
                            if (pinpad.actionFragment == 8901 || pinpad.actionFragment == 8903) {
                                SessionManager.setPinSecure(false)
                            }
                            if (pinpad.actionFragment == 8903) {
                                (pinpad.requireActivity() as NewMainActivity).goToSignupFragment(true)
                            } else {
                                pinpad.closePinPad()
                            }
                        } else {
                            pinpad.enteredPin = ""
                            pinpad.updatePinDots()
                        }
                    }
                    return
                }
            }

            // A news item returns to the list, reusing the hidden list when possible.
            if (newsFragment?.isVisible == true) {
                goToNewsListFragment()
                return
            }

            if (feedbackFragment?.isVisible == true) {
                feedbackFragment?.goBack()
                return
            }

            if (operationsHistoryFragment?.isVisible == true) {
                // An operations list for a specific card returns to the card (NFC mode 1) or to
                // home; the general list reopens through goToOperationsFragment.
                if (!operationsHistoryFragment?.cardNumber.isNullOrEmpty()) {
                    if (FeatureFlags.hasNfcMode1()) {
                        goToCardOrHome()
                    } else {
                        selectHomeTab()
                    }
                } else {
                    goToOperationsFragment()
                }
                return
            }

            // Exit sequence: the first press shows the prompt and arms a 3000 ms window. A second
            // press inside that window sets exiting, which blocks navigation, and posts
            // MainActivityRunnable to the main looper after 220 ms.
            if (backPressedOnce) {
                backPressedOnce = false
                exiting = true
                Handler(Looper.getMainLooper()).postDelayed(MainActivityRunnable(this, 1), 220L)
            } else {
                backPressedOnce = true
                showSnackbar(0, getString(R.string.snackbarPressToExit))
                Handler(Looper.getMainLooper()).postDelayed({ backPressedOnce = false }, 3000L)
            }
        }
    }

    /**
     * Also false when bottomNavigation is not bound yet.
     */
    fun hasMenuItem(itemId: Int): Boolean {
        return try {
            bottomNavigation.menu.findItem(itemId) != null
        } catch (e: Exception) { false }
    }

    /**
     * True when the first tab shows its root screen. With a home tab, that is plain home. Without
     * one, it is the card tab's card screen when a card tab and user id exist, or else the profile
     * tab with the profile's child fragment visible.
     */
    fun isNavSelectionActive(): Boolean {
        var active = false
        try {
            if (hasMenuItem(homeItemId)) {
                if (bottomNavigation.selectedItemId != homeItemId) return active
                val home = homeFragment
                if (!(home != null && !home.isVirtualCardSheetVisible() && !home.isWebServiceVisible())) return active
            } else if (hasMenuItem(cardItemId) && SessionManager.hasUserId()) {
                if (!(bottomNavigation.selectedItemId == cardItemId && transportCardFragment?.isCardScreenVisible == true)) return active
            } else {
                if (bottomNavigation.selectedItemId != profileItemId) return active
                if (profileFragment?.childFragment?.isVisible != true) return active
            }
            active = true
        } catch (e: Exception) { }
        return active
    }

    /**
     * Handles a tab tap or a programmatic selection. Returning true lets the bar highlight the
     * item. Returning false, on exiting, an unknown id or an early return, leaves the highlight as
     * it was. Example: tapping the card tab with no user id shows the registration snackbar and
     * keeps the previous tab highlighted.
     */
    fun onNavItemSelected(item: MenuItem): Boolean {
        var handled = false
        if (!exiting) {
            val itemId = item.itemId
            if (itemId == homeItemId) {
                if (drawerBottomSheet?.isVisible == true) drawerBottomSheet?.dismiss()
                dismissBottomSheets()
                blueBG.visibility = View.GONE
                // Already on home: nothing is rebuilt.
                if (homeFragment?.isVisible == true) return handled
                goToHomeFragment(false)
            } else if (itemId == servicesItemId) {
                if (drawerBottomSheet?.isVisible == true) drawerBottomSheet?.dismiss()
                dismissBottomSheets()
                blueBG.visibility = View.GONE
                if (servicesFragment?.isVisible == true) return handled
                // The services list is refreshed before a new screen is built, and any pending
                // service opens inside it.
                servicesViewModel.updateServicesList()
                blueBG.visibility = View.GONE
                dismissBottomSheets()
                hideSnackbar()
                if (drawerBottomSheet != null && drawerBottomSheet!!.isVisible) drawerBottomSheet!!.dismiss()
                try { resetToolbarAsync() } catch (e: Exception) { }
                val service = pendingService
                servicesFragment = ServicesFragment(service)
                pendingService = null
                supportFragmentManager.beginTransaction().apply {
                    setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_slide_in_bottom)
                    replace(R.id.content, servicesFragment!!, "services_fragment")
                }.commit()
                setToolbarType(toolbarTypeMain, null)
                updateToolbarTitle(getString(R.string.appBarTitleServices), null, this)
                setHomeAsUpEnabled(false)
                if (!App.isGuest && App.firstNavigation) {
                    App.firstNavigation = false
                }
            } else if (itemId == menuItemId) {
                // A pending refresh swallows this one selection.
                if (refreshPending) {
                    refreshPending = false
                } else {
                    blueBG.visibility = View.GONE
                    // The drawer opens only when it is not shown and drawerOpen is false.
                    // Otherwise sheets are closed and drawerOpen cleared, so a second tap on the
                    // menu tab closes the drawer.
                    if (drawerBottomSheet?.isVisible != true && !drawerOpen) {
                        // index of the screen currently shown, passed to the drawer
                        val selectedItem = when {
                            // Drawer entry to highlight; the first matching case wins. Example: a
                            // signed-in user's first navigation gives 18 with a home tab and 10
                            // without one. A visible feedback screen gives 17, and no known screen
                            // gives -1.
                            !App.isGuest && App.firstNavigation -> if (!hasMenuItem(homeItemId)) 10 else 18
                            homeFragment?.isVisible == true -> 18
                            transportCardFragment?.isVisible == true -> 11
                            operationFragment?.isVisible == true -> 12
                            operationsHistoryFragment?.isVisible == true -> 12
                            mapFragment?.isVisible == true -> 13
                            newsListFragment?.isVisible == true -> 14
                            newsFragment?.isVisible == true -> 14
                            faqFragment?.isVisible == true -> 15
                            aboutFragment?.isVisible == true -> 16
                            profileFragment?.isVisible == true -> 10
                            supportFragment?.isVisible == true -> 17
                            feedbackFragment?.isVisible == true -> 17
                            else -> -1
                        }
                        Logger.log("SHOW DRAWER", "!!!!!!!", false)
                        try { resetToolbarAsync() } catch (e: Exception) { }
                        dismissBottomSheets()
                        val name = regionNameOrEmpty()
                        // The drawer is sized from the root view's height and shows the region
                        // name.
                        val height = rootView!!.height
                        drawerBottomSheet = DrawerBottomSheetFragment(height, selectedItem, name)
                        drawerBottomSheet!!.show(supportFragmentManager, "DrawerBottomSheetDialogFragment")
                        return handled
                    }
                    dismissBottomSheets()
                    drawerOpen = false
                }
            } else if (itemId == profileItemId) {
                if (refreshPending) {
                    refreshPending = false
                } else {
                    if (drawerBottomSheet?.isVisible == true) drawerBottomSheet?.dismiss()
                    dismissBottomSheets()
                    blueBG.visibility = View.GONE
                    if (profileFragment?.isVisible == true) return handled
                    goToProfileFragment(false)
                }
            } else if (itemId == cardItemId) {
                if (drawerBottomSheet?.isVisible == true) drawerBottomSheet?.dismiss()
                dismissBottomSheets()
                blueBG.visibility = View.GONE
                // Without a user id, the card tab is refused with the registration snackbar.
                if (!SessionManager.hasUserId()) {
                    showRegistrationSnackbar()
                    return handled
                }
                // Already on the card screen itself: nothing is rebuilt. An inner card step is
                // replaced by a fresh card screen.
                if (transportCardFragment?.isVisible == true) {
                    if (transportCardFragment?.isCardScreenVisible == true) return handled
                }
                showTransportCard(this)
            } else {
                // The only id left is the map; anything else is not handled.
                if (itemId != mapItemId) return handled
                if (drawerBottomSheet?.isVisible == true) drawerBottomSheet?.dismiss()
                dismissBottomSheets()
                blueBG.visibility = View.GONE
                // The map needs all four network and location permissions. If any is missing, the
                // overlay starts and permissions are requested as flow 1, whose handler opens the
                // map whatever the answer.
                if (hasPermissions(arrayOf(Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION))) {
                    if (mapFragment?.isVisible == true) return handled
                    goToMapFragment()
                } else {
                    loadingStart()
                    pendingPermissionRequest = 1
                    ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION), 0)
                }
            }
            handled = true
        }
        return handled
    }

    /**
     * Shows a waiting operation for a card number from a notification, on the home screen or,
     * failing that, on the NFC card screen. It loads only in NFC mode 1 or 2 with card sync
     * enabled, and a tap on the message opens the operation with operationId. An empty number does
     * nothing.
     */
    fun showWaitingOperationNotification(number: String, operationId: Int?) {
        Logger.log("Notification", "ShowActivity", false)
        Logger.log("Intent EXTRAS", "ShowActivity", false)
        if (number.isNotEmpty()) {
            if (homeFragment?.isVisible == true) {
                val home = homeFragment
                if (home != null) {
                    Logger.log("Intent EXTRAS", "showWaitingOperatinNotification HOME", false)
                    if ((FeatureFlags.hasNfcMode1() || FeatureFlags.hasNfcMode2()) && FeatureFlags.isCardSyncEnabled()) {
                        home.operationMessageFrame.setOnClickListener { home.openWaitingOperation(operationId) }
                        home.homeViewModel.loadWaitingOperation(number, operationId, home.requireContext())
                    }
                }
            } else if (isNfcCardScreenVisible()) {
                Logger.log("Notification", "ShowActivityNFC", false)
                Logger.log("Intent EXTRAS", "ShowActivityNFC | $number | $operationId", false)
                val transportCard = transportCardFragment
                if (transportCard != null) {
                    Logger.log("Notification", "ShowTC", false)
                    val nfcFragment = transportCard.attachFragment
                    if (nfcFragment != null) {
                        if ((FeatureFlags.hasNfcMode1() || FeatureFlags.hasNfcMode2()) && FeatureFlags.isCardSyncEnabled()) {
                            Logger.log("Notification", "ShowFragment", false)
                            nfcFragment.operationMessageFrame.setOnClickListener { nfcFragment.openWaitingOperation(operationId) }
                            nfcFragment.getCardNfcViewModel().loadWaitingOperation(number, operationId, nfcFragment.requireContext())
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets up the main screen for the current intent. It connects to the server for signed-in
     * users, starts missing data loads, shows the overlay, hides the splash, sets the white
     * toolbar and rebuilds the bottom navigation. It then routes the intent by notification
     * extras, news id, PIN pad or language extras, payment return link or shortcut, with home as
     * the default.
     */
    fun processLaunchIntent() {
        App.onMainScreenStarted()
        if (!App.isGuest) {
            if (!connectionObserversAdded) {
                connectionObserversAdded = true
                // The first observer shows the error snackbar on each false value. The second then
                // adds serverAvailableObserver; when the same observer and owner are added again,
                // LiveData ignores the repeat.
                serverConnectViewModel.isConnected.observe(this) { connected -> if (connected == false) showErrorSnackbar() }
                serverConnectViewModel.isConnected.observe(this) { connected -> if (connected == false) serverConnectViewModel.isConnected.observe(this, serverAvailableObserver) }
            }
            // connect runs on every call, including for each new intent routed here.
            serverConnectViewModel.connect()
        }
        hideSnackbar()
        // The first launch is recorded in SessionManager and in the settings preferences.
        if (SessionManager.firstLaunch) {
            SessionManager.firstLaunch = false
            val editor = App.instance.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            editor.putBoolean("first-launch", false)
            editor.commit()
        }
        // Each list is loaded only while still empty, so repeat calls reuse loaded data.
        // Favorites, and card info in NFC mode 2, are refreshed every time.
        if (regionMapViewModel.regions.value.isNullOrEmpty()) {
            regionMapViewModel.update()
        }
        if (newsViewModel.news.value.isNullOrEmpty()) {
            newsViewModel.update()
        }
        if (servicesViewModel.services.value.isNullOrEmpty()) {
            servicesViewModel.updateServicesList()
        }
        if (bannersModel.banners.value.isNullOrEmpty()) {
            bannersModel.updateBannersList()
        }
        if (infoModel.versionName.value.isNullOrEmpty()) {
            infoModel.update()
        }
        favoriteCardsModel.updateFavoriteCardsList(false)
        if (FeatureFlags.hasNfcMode2()) {
            virtualCardViewModel.updateCardsInfo()
            FeatureFlags.hasNfcMode2()
            try {
                FeatureFlags.hasNfcMode2()
            } catch (e: Exception) { }
        }
        // The overlay is ended by checkLoadingFinished or by the branches below.
        loadingStart()
        // The splash is hidden, not removed, so its isVisible turns false.
        if (splashFragment?.isVisible == true) {
            supportFragmentManager.beginTransaction().apply {
                hide(splashFragment!!)
            }.commit()
        }
        setToolbarType(toolbarTypeMain, null)
        setupBottomNavigation(false)
        Logger.log("Intent EXTRAS", "${intent.data}", false)
        Logger.log("Intent EXTRAS", "${intent.action}", false)
        val extrasKeys = intent.extras?.keySet()?.joinToString(" | ")
        Logger.log("Intent EXTRAS", extrasKeys.toString(), false)
        // For a guest with a notification number, a known user id and NFC mode 1 lead to the card
        // tab; other cases continue.
        if (intent.hasExtra("number") && App.isGuest) {
            if (SessionManager.hasUserId() && FeatureFlags.hasNfcMode1()) {
                Logger.log("Notification", "onMain", false)
                goToCardOrHome()
                return
            }
        }
        if (intent.hasExtra("nid")) {
            val stringExtra = intent.getStringExtra("nid")
            // The id comes as a string or an int extra: "42" gives 42, and an empty or null string
            // reads the int extra with -1 as the default.
            val notificationId = if (stringExtra.isNullOrEmpty()) intent.getIntExtra("nid", -1) else stringExtra.toInt(10)
            lifecycleScope.launch {
                loadingEnd()
                newsNavigationCoroutine(notificationId)
            }
        } else if (intent.hasExtra("PINPad_action") && intent.getIntExtra("PINPad_action", 8900) != 8900
            && intent.getIntExtra("PINPad_action", 8900) != 8903
            || intent.hasExtra("new_language") && intent.getBooleanExtra("new_language", false)) {
            // Reached for a PINPad_action other than 8900 and 8903, or for new_language = true;
            // 8903 goes to the last branch. The extra is removed so the same intent is not routed
            // here again, and the profile tab opens.
            Logger.log("onMain", "NEW_LANG = ${intent.getBooleanExtra("new_language", false)}", false)
            loadingEnd()
            try {
                intent.removeExtra("new_language")
            } catch (e: Exception) { }
            selectProfileTab()
        } else {
            // True for a VIEW intent whose link has the expected payment-return prefix and suffix.
            val paymentComplete = try {
                val action = intent.action
                val uri = intent.data
                if (action == "android.intent.action.VIEW") {
                    val link = uri.toString()
                    (link.startsWith("transpay-55") || link.startsWith("transpay-55")) && link.endsWith("://payment/complete")
                } else false
            } catch (e: Exception) { false }
            if (paymentComplete) {
                var decrypted = ""
                // The stored operation is Base64-decoded, decrypted with AES/CBC/PKCS7Padding
                // under the session's secret key, turned into a string by HexUtils.bytesToString
                // and parsed as LaunchArguments. Any failure leaves decrypted empty and yields
                // null.
                val arguments: LaunchArguments? = try {
                    val gson = Gson()
                    val stored = App.instance.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("deeplink-operation", "")
                    if (!stored.isNullOrEmpty()) {
                        try {
                            val encrypted = CryptoUtils2.decodeBase64(stored)
                            val key = SessionManager.decryptSecretKey()
                            // keyHash is only an intermediate for the IV; the cipher key is the
                            // raw secret itself.
                            val keySource = SessionManager.decryptSecretKey()!!
                            // Key and IV both derive from SessionManager.decryptSecretKey(): the IV
                            // is the first 16 bytes of SHA-256(SHA-256(key)), so the same key
                            // always yields the same IV. Changing either derivation makes
                            // previously stored "deeplink-operation" values undecryptable, and
                            // they then fall through to the null-arguments branch.
                            val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
                            messageDigest.update(keySource)
                            val keyHash = messageDigest.digest()
                            val iv = ByteArray(16)
                            val ivDigest = MessageDigest.getInstance("SHA-256", "SC")
                            ivDigest.update(keyHash)
                            val ivHash = ivDigest.digest()
                            // 16 bytes, one AES block, the IV length CBC needs.
                            System.arraycopy(ivHash, 0, iv, 0, 16)
                            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
                            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
                            decrypted = HexUtils.bytesToString(cipher.doFinal(encrypted))
                        } catch (e: Exception) { }
                        if (decrypted.isNotEmpty()) gson.fromJson(decrypted, LaunchArguments::class.java) else null
                    } else null
                } catch (e: Exception) { null }
                // The stored operation is removed in every branch, so a payment return is handled
                // once. With arguments, the card screen opens with them. Without, home opens when
                // both NFC modes are off or card sync is off; otherwise the operations list opens.
                if (arguments != null) {
                    val editor = App.instance.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    editor.remove("deeplink-operation")
                    editor.commit()
                    bottomNavigation.selectedItemId = cardItemId
                    showTransportCard(this, operationArguments = arguments)
                } else {
                    val editor = App.instance.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    editor.remove("deeplink-operation")
                    editor.commit()
                    if (!FeatureFlags.hasNfcMode1() && !FeatureFlags.hasNfcMode2() || !FeatureFlags.isCardSyncEnabled()) {
                        selectHomeTab()
                    } else {
                        goToOperationsFragment()
                    }
                }
            } else {
                // A launch that is not a payment return also drops any stored operation.
                val editor = App.instance.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                editor.remove("deeplink-operation")
                editor.commit()
                // Shortcuts act only in NFC mode 2; other launches open the home tab.
                if (intent.hasExtra("shortcut") && FeatureFlags.hasNfcMode2()) {
                    processShortcut(intent)
                    return
                }
                selectHomeTab()
            }
        }
    }

    /**
     * Starts the dynamic link lookup for the launch intent; a failure to start it is only logged.
     */
    fun handleDynamicLinks() {
        try {
            Firebase.dynamicLinks.getDynamicLink(intent)
                .addOnSuccessListener(this, b_2(15))
                .addOnFailureListener(this, b_2(16))
        } catch (e: Exception) {
            Logger.log("DynamicLinks", "ERROR", false)
        }
    }

    /**
     * Handles a shortcut unless the card payment or issue info screen is visible. The shortcut's
     * category becomes the selected one only when it is in the user's pipe-separated set for the
     * current region group and city; the card tab opens either way. Example: with the set "a|b",
     * shortcut "b" saves b and shortcut "c" saves nothing.
     */
    fun processShortcut(intent: Intent) {
        if (transportCardFragment?.isPayFragmentVisible != true) {
            if (virtualCardIssueFragment?.infoFragment?.isVisible != true) {
                try {
                    val selectedCategory = intent.getStringExtra("shortcut")
                    val groupName = SettingsKeys.getRegionalVCardGroupName(SessionManager.regionGroup, SessionManager.city)
                    val currentSelectedShortcutsString: String? = App.instance.getSharedPreferences(groupName, Context.MODE_PRIVATE)
                        .getString("virtual-card-user-set", null)
                    val shortcuts: Collection<String> = if (currentSelectedShortcutsString != null) currentSelectedShortcutsString.split("|") else emptyList()
                    if (ArrayList(shortcuts).contains(selectedCategory)) {
                        val selectedPreference = SettingsKeys.getRegionalVCardGroupName(SessionManager.regionGroup, SessionManager.city)
                        val editor = App.instance.getSharedPreferences(selectedPreference, Context.MODE_PRIVATE).edit()
                        editor.putString("virtual-card-selected", selectedCategory)
                        editor.commit()
                    }
                } catch (e: Exception) { }
                openCardTab(activity = this)
            }
        }
    }

    /**
     * Offers the review dialog only when all of these hold: API 24 or later, a validated internet
     * connection, and AppHelpers.cardWritten set. The dialog must not have been viewed before,
     * with fewer than 3 questions asked, and the device must not be the one excluded manufacturer
     * and model pair. At least 3 successful writes are needed, and 23 or more days since the last
     * question.
     */
    fun maybeShowReviewDialog() {
        var shown: Boolean
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val connected = try {
                    val connectivityManager = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                    networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                } catch (e: Exception) {
                    Logger.log("INTERNET CHECK", "EXCEPTION", false)
                    false
                }
                if (connected && AppHelpers.cardWritten) {
                    val viewed = try {
                        val preferences = App.instance.getSharedPreferences("review_status", Context.MODE_PRIVATE)
                        // viewed is false only when viewed-before is false and question-count is
                        // below 3; a read error counts as viewed.
                        !(!preferences.getBoolean("viewed-before", false) && preferences.getInt("question-count", 0) < 3)
                    } catch (e: Exception) { true }
                    if (!viewed && (DeviceInfo.getDeviceManufacturer() != "Xiaomi" || DeviceInfo.getDeviceModel() != "Redmi Note 8 Pro")) {
                        val preferences = App.instance.getSharedPreferences("review_status", Context.MODE_PRIVATE)
                        if (preferences.getInt("success-writing-count", 0) >= 3) {
                            val time = System.currentTimeMillis() - preferences.getLong("question-last-time", 0L)
                            // Example: a question 30 days ago gives 30, so the dialog shows. Never
                            // asked (0) gives the days since the epoch, so it shows. A stored time
                            // in the future gives 0, so it does not show.
                            shown = (if (time > 0L) TimeUnit.MILLISECONDS.toDays(time) else 0L) >= 23L
                        } else {
                            shown = false
                        }
                    } else {
                        shown = false
                    }
                } else {
                    shown = false
                }
            } else {
                shown = false
            }
        } catch (e: Exception) {
            shown = false
        }

        if (shown) {
            val dialog = MessageDialog(this, 10)
            // The dialog is not cancelable, so it closes through one of its buttons, each
            // recording the answer.
            dialog.setCancelable(false)
            dialog.setTitle(getString(R.string.reviewDialogTitle))
            dialog.setMessage(getString(R.string.reviewDialogMessage))
            dialog.setPositiveButton(getString(R.string.reviewCompleteDialogPositive), View.OnClickListener {
                AppHelpers.recordReviewAnswer(true)
                dialog.dismiss()
                // The review flow is requested only when reviewManager exists, and launched only
                // when the request succeeds.
                reviewManager?.requestReviewFlow()?.addOnCompleteListener { task ->
                    if (task.isSuccessful) reviewManager?.launchReviewFlow(this, task.result)
                }
            }, null)
            dialog.setNegativeButton(getString(R.string.reviewCompleteDialogNegative), View.OnClickListener { AppHelpers.recordReviewAnswer(false); dialog.dismiss() },
                ContextCompat.getColor(this, R.color.reviewQuestionNegativeColor))
            dialog.show()
        }
    }

    interface ResultCallback {
        fun onResult()
    }


    /**
     * Opens an operation's details, adding the screen on top of the content instead of replacing
     * it. When the operations list is visible, the list is removed in the same transaction with
     * the slide-in-left animation. The subtitle is the operation subtitle pattern filled with
     * item.id. A failure reaches onLoadFailure only while CoroutineUtils.isActive reports the
     * scope's context active.
     */
    inner class GoToOperationFragmentCoroutine(
        private val item: OperationItem,
        private val originalCardNumber: String
    ) : suspend CoroutineScope.() -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            hideSnackbar()
            setToolbarType(toolbarTypeMain, null)
            blueBG.visibility = View.GONE
            // Закрываем BottomSheet
            val sheet = drawerBottomSheet
            if (sheet != null && sheet.isVisible) {
                sheet.dismiss()
            }
            try {
                resetToolbarAsync()
            } catch (e: Exception) {
            }
            dismissBottomSheets()
            try {
                operationFragment = OperationInfoFragment(item.id, item, originalCardNumber, false)
                // With no visible operations list, the details are added above the current screen
                // without custom animations.
                if (operationsHistoryFragment == null || !operationsHistoryFragment!!.isVisible) {
                    run {
                        supportFragmentManager
                            .beginTransaction()
                            .add(
                                R.id.content,
                                operationFragment!!,
                                "operation_fragment"
                            )
                            .commit()
                    }
                } else {
                    supportFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(
                            R.anim.fragment_transition_slide_in_left,
                            R.anim.fragment_transition_without_anim
                        )
                        .remove(operationsHistoryFragment!!)
                        .add(
                            R.id.content,
                            operationFragment!!,
                            "operation_fragment"
                        )
                        .commit()
                }
                // Details enable the up arrow and use a non-clickable subtitle.
                setHomeAsUpEnabled(true)
                val appBarTitleOperation = getString(R.string.appBarTitleOperation)
                val appbarSubtitleOperation = getString(R.string.appbarSubtitleOperation)
                val appbarSubtitleOperation2 =
                    String.format(appbarSubtitleOperation, item.id)
                updateToolbarTitle(
                    appBarTitleOperation,
                    appbarSubtitleOperation2,
                    this@NewMainActivity,
                    false
                )
            } catch (e: Exception) {
                if (CoroutineUtils.isActive(scope.coroutineContext)) onLoadFailure(e)
            }
        }
    }

    /**
     * Routes an NFC tag or shortcut intent. Without a visible card screen, a tag is taken only in
     * NFC mode 1 with a user id. It must come from plain home (no pinned sheet or banner) or,
     * failing that, from a services screen without a web page; the card tab then opens with the
     * tag. With the card screen visible, sheets and the snackbar close and the tag goes to
     * whichever child step is visible.
     */
    inner class NewIntentCoroutine(private val intent: Intent) : suspend CoroutineScope.() -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            if (StringUtils.equals(intent.action, NfcAdapter.ACTION_TAG_DISCOVERED, false) ||
                StringUtils.equals(intent.action, NfcAdapter.ACTION_TECH_DISCOVERED, false)
            ) {
                if (transportCardFragment == null || !transportCardFragment!!.isVisible) {
                    if (!FeatureFlags.hasNfcMode1()) return
                    if (!SessionManager.hasUserId()) return
                    if (homeFragment == null || !homeFragment!!.isVisible ||
                        homeFragment!!.isVirtualCardSheetVisible() || homeFragment!!.isBannerVisible()
                    ) {
                        if (servicesFragment == null || !servicesFragment!!.isVisible) return
                        if (servicesFragment!!.isWebServiceVisible()) return
                    }

                    try {
                        bottomNavigation.selectedItemId = cardItemId
                        showTransportCard(this@NewMainActivity, intent)
                    } catch (e: Exception) {
                    }
                } else {
                    try {
                        (transportCardFragment!!.requireActivity() as NewMainActivity).dismissBottomSheets()
                        (transportCardFragment!!.requireActivity() as NewMainActivity).hideSnackbar()
                        (transportCardFragment!!.requireActivity() as NewMainActivity).drawerBottomSheet?.dismiss()
                    } catch (e: Exception) {
                    }
                    if (transportCardFragment!!.attachFragment != null && transportCardFragment!!.attachFragment!!.isVisible) {
                        transportCardFragment!!.attachFragment!!.handleIntent(intent)
                    } else if (transportCardFragment!!.attachCardFragment != null && transportCardFragment!!.attachCardFragment!!.isVisible) {
                        // The attach card step resets the shared card model and processes the tag
                        // in its own view model scope, together with the card number already
                        // entered.
                        val attachCardFragment = transportCardFragment!!.attachCardFragment!!
                        attachCardFragment.getSharedCardViewModel().reset()
                        val attachViewModel = attachCardFragment.getAttachCardViewModel()
                        val cardNumber = attachCardFragment.cardNumber
                        CoroutineUtils.launch(attachViewModel.viewModelScope) { process(attachViewModel, intent, cardNumber) }
                    } else if (transportCardFragment!!.balanceFragment != null && transportCardFragment!!.balanceFragment!!.isVisible ||
                        transportCardFragment!!.cardNumberFragment != null && transportCardFragment!!.cardNumberFragment!!.isVisible
                    ) {
                        // The balance and card number steps start the scan flow only in NFC mode
                        // 1.
                        if (!FeatureFlags.hasNfcMode1()) return
                        transportCardFragment!!.goToScanFlow(intent, @Suppress("UNUSED") false)
                    }
                }
            } else if (intent.hasExtra("shortcut")) {
                // Shortcuts need NFC mode 2.
                if (!FeatureFlags.hasNfcMode2()) return
                processShortcut(intent)
            }
        }
    }

    /**
     * Function objects returning the activity's default creation extras. The groups below return
     * its default factory and its view model store; these are the three producers a view model
     * lazy delegate reads.
     */
    class CreationExtrasProviderA(private val activity: ComponentActivity) : () -> CreationExtras {
        override fun invoke(): CreationExtras = activity.defaultViewModelCreationExtras
    }

    class CreationExtrasProviderC(private val activity: ComponentActivity) : () -> CreationExtras {
        override fun invoke(): CreationExtras = activity.defaultViewModelCreationExtras
    }

    class CreationExtrasProviderF(private val activity: ComponentActivity) : () -> CreationExtras {
        override fun invoke(): CreationExtras = activity.defaultViewModelCreationExtras
    }

    class CreationExtrasProviderI2(private val activity: ComponentActivity) : () -> CreationExtras {
        override fun invoke(): CreationExtras = activity.defaultViewModelCreationExtras
    }

    class CreationExtrasProviderK(private val activity: ComponentActivity) : () -> CreationExtras {
        override fun invoke(): CreationExtras = activity.defaultViewModelCreationExtras
    }

    class CreationExtrasProviderN(private val activity: ComponentActivity) : () -> CreationExtras {
        override fun invoke(): CreationExtras = activity.defaultViewModelCreationExtras
    }

    class CreationExtrasProviderQ(private val activity: ComponentActivity) : () -> CreationExtras {
        override fun invoke(): CreationExtras = activity.defaultViewModelCreationExtras
    }

    /**
     * Return the activity's default view model factory.
     */
    class ProviderFactoryProviderD(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
    }

    class ProviderFactoryProviderG(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
    }

    class ProviderFactoryProviderI(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
    }

    class ProviderFactoryProviderL(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
    }

    class ProviderFactoryProviderO(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
    }

    /**
     * Applied when a city is picked. An id different from the captured one sets the session city,
     * reloads regions and marks a refresh pending. The visible card or home toolbar then shows the
     * new name at once.
     */
    inner class CitySelectionHandler(private val selectedCity: Ref.ObjectRef<MapListItem>) : (MapListItem) -> Unit {
        override fun invoke(city: MapListItem) {
            if (selectedCity.element.id != city.id) {
                SessionManager.setCity(city.id)
                regionMapViewModel.update()
                refreshPending = true
                if (transportCardFragment != null && transportCardFragment!!.isVisible) {
                    toolbarSubtitle.text = city.name
                }
                if (homeFragment != null && homeFragment!!.isVisible) {
                    toolbarHomeTitle.text = city.name
                }
            }
        }
    }

    /**
     * Return the activity's view model store.
     */
    class ViewModelStoreProviderB(private val activity: ComponentActivity) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore = activity.viewModelStore
    }

    class ViewModelStoreProviderE(private val activity: ComponentActivity) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore = activity.viewModelStore
    }

    class ViewModelStoreProviderH(private val activity: ComponentActivity) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore = activity.viewModelStore
    }

    class ViewModelStoreProviderJ(private val activity: ComponentActivity) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore = activity.viewModelStore
    }

    class ViewModelStoreProviderM(private val activity: ComponentActivity) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore = activity.viewModelStore
    }

    class ViewModelStoreProviderP(private val activity: ComponentActivity) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore = activity.viewModelStore
    }
}
