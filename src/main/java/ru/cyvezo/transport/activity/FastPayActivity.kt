/*
 * Hosts the quick-payment flow: onCreate records connectivity in App, may switch region from a
 * "region" extra, loads the profile, then shows a PIN pad or calls processLaunchIntent, which
 * routes by "shortcut" or "card_number" extras to the virtual card screen or to NewMainActivity.
 * Screens are swapped into R.id.content by the goTo methods, most of which store the new fragment
 * in a field. onBackPressed reads those fields through isVisible to pick the previous screen.
 * Toolbar and window colors follow toolbarType: setToolbarType dispatches to setupMainToolbar,
 * setupBlueToolbar or applyWindowTheme, and the setup methods skip work when the type is already
 * current. Failures go through handleError, which turns API status codes into snackbars, a session
 * reset or a key wipe.
 */
package ru.cyvezo.transport.activity

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.cardemulation.CardEmulation
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import app.util.ScreenHelpers
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.work.impl.WorkManagerImpl
import app.error.APIException
import app.ui.AmountFragment
import app.ui.CardBalanceFragment
import app.ui.ChangeRateFragment
import app.ui.OperationInfoFragment
import app.ui.OperationListFragment
import app.ui.PayErrorFragment
import app.ui.PayFragment
import app.ui.PayWaitingFragment
import app.ui.PurchaseFragment
import app.ui.SelectPaymentFragment
import app.ui.TripsListFragment
import app.ui.NfcReadFragment
import app.prefs.CryptoUtils
import app.prefs.FeatureFlags
import app.prefs.Logging as Logger
import app.prefs.SessionManager
import app.ui2.FastPayLiveDataObserver
import app.ui2.FastPayRunnable
import app.ui2.GoToVirtualCardContinuation
import app.ui2.LoggingClickListener
import app.ui2.PinPadFragment
import app.ui2.VirtualCardIssueFragment
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.ui.ClearDecErrorsCoroutine
import cards.CardsCheckKeys
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.HCEService
import ru.cyvezo.transport.virtualcard.VirtualCardShortcutHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.regex.Pattern

/**
 * Activity state lives in plain public fields that other classes in the app may read and write, so
 * their values only make sense together with the navigation methods below.
 */
class FastPayActivity : Hilt_FastPayActivity() {

    // Main views
    lateinit var loadView: View
    /**
     * Loader overlay used instead of loadView when a colored screen is on top; showLoading picks
     * one of the two and hideLoading hides both.
     */
    lateinit var loadViewBlue: View
    /**
     * Background behind the colored toolbar; shown by setupBlueToolbar and in the PIN pad branch
     * of onCreate, hidden by applyWindowTheme and setupMainToolbar.
     */
    lateinit var blueBG: View

    /**
     * Set by the first back press on the root screen; a second press while it is still true clears
     * ctrlMagic and finishes the task. onPause and onResume reset it and dismiss the snackbar.
     */
    var exitPressed = false
    /**
     * Same two-press rule as exitPressed, but for leaving the payment web view once it has no
     * history left.
     */
    var payExitPressed = false
    /**
     * True between showLoading and hideLoading; while set, onResume leaves the action bar's up
     * arrow alone.
     */
    var loading = false
    /**
     * Last value passed to showBackArrow, so hideLoading and onResume can restore the arrow after
     * the loader is gone.
     */
    var backArrowShown = false
    /**
     * Set to true only when a "card_number" intent matched a stored card, and to false by
     * handleShortcutIntent.
     */
    var useSavedCard = false
    /**
     * Guards startCardsChecks so the WorkManager observers are attached once per activity
     * instance; later calls only reload card status.
     */
    var cardsCheckStarted = false

    // City for display
    var city: String = ""

    // Toolbar views
    lateinit var toolbar: Toolbar
    /**
     * Title views exist on both toolbars; setToolbarTitle writes the same text to both, so
     * switching toolbars keeps the title.
     */
    lateinit var toolbarTitle: TextView
    lateinit var toolbarSubtitle: TextView
    /**
     * Colored toolbar, used for the colored, PIN pad and splash toolbar codes alike.
     */
    lateinit var toolbarColored: Toolbar
    lateinit var toolbarColoredTitle: TextView

    // Fragment instances
    var virtualCardFragment: NfcReadFragment? = null
    /**
     * Each of these fields holds the last instance its goTo method created; a field is not cleared
     * when its screen is replaced, so navigation checks isVisible or isHidden rather than null.
     */
    var balanceFragment: CardBalanceFragment? = null
    var operationFragment: OperationInfoFragment? = null
    var tripsFragment: TripsListFragment? = null
    var operationListFragment: OperationListFragment? = null
    var amountFragment: AmountFragment? = null
    var changeRateFragment: ChangeRateFragment? = null
    var purchaseFragment: PurchaseFragment? = null
    var payFragment: PayFragment? = null
    var payWaitingFragment: PayWaitingFragment? = null
    var payErrorFragment: PayErrorFragment? = null
    var selectPaymentFragment: SelectPaymentFragment? = null
    var virtualCardIssueFragment: VirtualCardIssueFragment? = null
    /**
     * Created only in onCreate's PIN branch; processLaunchIntent removes it when it is still
     * visible.
     */
    var pinpadFragment: PinPadFragment? = null

    // ViewModels
    val serverConnectViewModel: ServerConnectViewModel by viewModels()
    /**
     * Used in onCreate to select a region from the intent and in processLaunchIntent for the
     * offline city name.
     */
    val regionMapViewModel: RegionMapViewModel by viewModels()

    // Toolbar types
    val toolbarTypeMain = 1
    /**
     * Codes for toolbarType. 0 means no toolbar shown; setToolbarType also accepts these codes as
     * its first argument.
     */
    val toolbarTypeColored = 2
    val toolbarTypeSplash = 3
    val toolbarTypePinpad = 4
    /**
     * Current toolbar state; the setup methods compare against it to skip redundant work, and
     * applyWindowTheme resets it to 0 so the next setup runs in full.
     */
    var toolbarType = 0
    /**
     * Ensures the connectivity observer is added to serverConnectViewModel.isConnected at most
     * once, even if processLaunchIntent runs again.
     */
    private var connectionObserverAdded: Boolean = false

    val virtualCardViewModel: VirtualCardViewModel by viewModels()
    /**
     * Activity-scoped view model holding the selected operation, card number, sector and refresh
     * flag that the payment screens and back navigation read.
     */
    val sharedCardInfoViewModel: SharedCardInfoViewModel by viewModels()

    /**
     * Order matters: the connectivity result must be in App before processLaunchIntent decides
     * whether to attach the connection observer, and the region is switched before
     * SessionManager.loadProfile runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The screens take their data in their constructors and onCreate builds them anew, so a saved
        // state's fragments, which could not be instantiated again, are not restored.
        super.onCreate(null)
        // Set again in onResume, so App.currentActivity points to this instance whenever it is in
        // front.
        App.currentActivity = this

        // Check internet connectivity
        App.isInternetAvailable = try {
            // Online means an active network whose capabilities report both INTERNET and
            // VALIDATED; a missing network or any exception counts as offline.
            val manager = App.context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (exception: Exception) {
            Logger.log("INTERNET CHECK", "EXCEPTION", false)
            false
        }

        // Handle region change from intent
        if (intent.hasExtra("region")) {
            val regionId = intent.getIntExtra("region", 0)
            // A region id equal to the current one, or one not in getRegionsList, changes nothing;
            // a missing extra defaults to 0 only when hasExtra was true.
            if (regionId != SessionManager.region) {
                val matchingRegion = regionMapViewModel.getRegionsList().firstOrNull { it.id == regionId }
                if (matchingRegion != null) {
                    regionMapViewModel.selectRegion(matchingRegion)
                }
            }
        }

        SessionManager.loadProfile()
        setContentView(R.layout.activity_fast_pay)

        // Initialize views
        loadView = findViewById(R.id.loadView)
        loadViewBlue = findViewById(R.id.loadViewBlue)
        blueBG = findViewById(R.id.blueBG)
        rootView = findViewById(R.id.root)

        toolbar = findViewById(R.id.mainToolbar)
        toolbarTitle = toolbar.findViewById(R.id.ToolbarTitleTextView)
        toolbarSubtitle = toolbar.findViewById(R.id.ToolbarCityTextView)

        toolbarColored = findViewById(R.id.mainBlueToolbar)
        toolbarColoredTitle = toolbarColored.findViewById(R.id.BlueToolbarTitleTextView)
        toolbarColored.findViewById<TextView>(R.id.BlueToolbarCityTextView)

        // The PIN pad is shown only when PIN protection is on and ctrlMagic is empty; otherwise
        // the launch intent is handled straight away.
        if (SessionManager.isPinSecure() && SessionManager.isCtrlMagicEmpty()) {
            // Show PIN pad
            SessionManager.ctrlMagic = null
            // applyWindowTheme hides blueBG and resets toolbarType to 0, so the background must be
            // made visible after this call, as the next line does.
            setToolbarType(0, toolbarTypePinpad)
            blueBG.visibility = View.VISIBLE
            hideSnackbar()
            // The PIN pad enters with a slide from the top; its tag "pinpad_fragment" and the
            // pinpadFragment field both refer to it later.
            pinpadFragment = PinPadFragment(8900, true)
            supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_without_anim)
                replace(R.id.content, pinpadFragment!!, "pinpad_fragment")
                commit()
            }
            setToolbarTitle("", null, false)
        } else {
            // Without the PIN pad, routing happens at once; with it, processLaunchIntent runs
            // later and removes the visible PIN pad first.
            processLaunchIntent()
        }
    }

    /**
     * A new intent for the running activity is handed to FastPayActivityNewIntentHandler on
     * lifecycleScope rather than through processLaunchIntent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        lifecycleScope.launch { FastPayActivityNewIntentHandler(intent, this@FastPayActivity)() }
    }

    /**
     * The home (up) button is routed through onBackPressed, so the toolbar arrow follows the same
     * screen-by-screen rules as the system back key; the superclass result is returned unchanged.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val onOptionsItemSelected = super.onOptionsItemSelected(item)
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return onOptionsItemSelected
    }

    /**
     * Marks the app as not visible and pauses serverConnectViewModel only while offline; each step
     * is wrapped so a failure in one does not skip the other.
     */
    override fun onPause() {
        super.onPause()
        App.isActivityVisible = false
        try {
            if (!App.isInternetAvailable) {
                serverConnectViewModel.paused = true
            }
        } catch (exception: Exception) {
            // Ignore
        }
        try {
            // Leaving the screen cancels a pending "press again to exit", so returning does not
            // finish the app on a single press.
            if (exitPressed) {
                exitPressed = false
                snackbarManager?.dismiss()
            }
        } catch (exception: Exception) {
            // Ignore
        }
    }

    /**
     * Each step is in its own try block, so a failure in one does not stop the later steps,
     * including the NFC preference at the end.
     */
    override fun onResume() {
        super.onResume()
        App.isActivityVisible = true
        App.currentActivity = this
        try {
            val model = virtualCardViewModel
            // A periodic card check flagged as missed while the activity was away is restarted
            // with restartPeriodicJob(true).
            if (model.missedCheck) {
                Logger.log("PERIODIC JOB", "RE-START", false)
                model.restartPeriodicJob(true)
            }
        } catch (exception: Exception) {
            // Ignore
        }
        try {
            // Unpauses unconditionally, while onPause only pauses when offline.
            serverConnectViewModel.paused = false
        } catch (exception: Exception) {
            // Ignore
        }
        try {
            // While the loader is up, the arrow is left as it is; hideLoading restores it from
            // backArrowShown.
            if (!loading && supportActionBar != null) {
                supportActionBar!!.setDisplayHomeAsUpEnabled(backArrowShown)
            }
        } catch (exception: Exception) {
            // Ignore
        }
        try {
            if (snackbarManager?.snackbar?.isVisible == true) {
                val shownSnackbar = snackbarManager
                // Indefinite snackbars stay on screen
                if (shownSnackbar != null && shownSnackbar.duration != -2) {
                    shownSnackbar.dismiss()
                }
            }
            if (exitPressed) {
                exitPressed = false
                snackbarManager?.dismiss()
            }
        } catch (exception: Exception) {
            // Ignore
        }
        // The device NFC adapter is looked up through NfcManager; any exception counts as no NFC,
        // so the card emulation step is skipped.
        val hasNfc = try {
            (App.context.getSystemService(NFC_SERVICE) as NfcManager).defaultAdapter != null
        } catch (exception: Exception) {
            false
        }
        if (hasNfc) {
            try {
                val defaultAdapter = NfcAdapter.getDefaultAdapter(this)
                if (defaultAdapter != null) {
                    // Makes HCEService the preferred card emulation service while this activity is
                    // in the foreground; CardEmulation only honours this for a resumed activity,
                    // which is why it is done in onResume.
                    CardEmulation.getInstance(defaultAdapter)
                        .setPreferredService(this, ComponentName(this, HCEService::class.java))
                }
            } catch (exception: Exception) {
                // Ignore
            }
        }
    }

    /**
     * Checks run in a fixed order and the first visible screen found decides where back goes; only
     * when none matches does the two-press exit at the end apply.
     */
    override fun onBackPressed() {
        Logger.log("BACK", "NOW", false)
        try {
            val manager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            // The keyboard is hidden and the snackbar cleared before any navigation, whichever
            // branch is taken.
            manager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        } catch (exception: Exception) {
            // Ignore
        }
        hideSnackbar()

        if (balanceFragment?.isVisible == true) {
            goToVirtualCard()
            return
        }
        if (changeRateFragment?.isVisible == true) {
            goToCardBalanceFragment(true)
            return
        }
        if (amountFragment?.isVisible == true) {
            // Type 0 came from the balance screen, any other type from the change-rate screen, so
            // back returns there.
            if (sharedCardInfoViewModel.operationItem?.type == 0) {
                goToCardBalanceFragment(true)
            } else {
                goToChangeRateFragment(true)
            }
            return
        }
        // The issue screen handles back itself, so nothing else in this method runs.
        if (virtualCardIssueFragment?.isVisible == true) {
            virtualCardIssueFragment?.handleBackPress()
            return
        }
        if (purchaseFragment?.isVisible == true) {
            var toSelectPayment = false
            // Select payment is the previous step only when card purchase flag 2 is on, flag 0 or
            // 1 is on, and the sector is null or not 0; this is the same test
            // goToSelectPaymentFragment uses to show that screen.
            if (FeatureFlags.isCardPurchase2() && (FeatureFlags.isCardPurchase0() || FeatureFlags.isCardPurchase1())) {
                val sectorId = sharedCardInfoViewModel.sectorId
                if (sectorId == null || sectorId != 0) {
                    toSelectPayment = true
                }
            }
            if (toSelectPayment) {
                goToSelectPaymentFragment(true)
                return
            } else {
                // Without select payment, back goes to the amount screen when min and max differ;
                // when they are equal, which is when the amount step is not needed, it goes to
                // balance for type 0 or change rate for other types. Example: type 0, min 100, max
                // 100 goes to balance.
                if (sharedCardInfoViewModel.operationItem?.type == 0) {
                    if (sharedCardInfoViewModel.operationItem?.min != sharedCardInfoViewModel.operationItem?.max) {
                        goToAmountFragment(true)
                    } else {
                        goToCardBalanceFragment(true)
                    }
                } else {
                    if (sharedCardInfoViewModel.operationItem?.min != sharedCardInfoViewModel.operationItem?.max) {
                        goToAmountFragment(true)
                    } else {
                        goToChangeRateFragment(true)
                    }
                }
                return
            }
        }
        // Same target choice as purchase's non-select-payment branch: amount when min and max
        // differ, otherwise balance for type 0 or change rate.
        if (selectPaymentFragment?.isVisible == true) {
            if (sharedCardInfoViewModel.operationItem?.type == 0) {
                if (sharedCardInfoViewModel.operationItem?.min != sharedCardInfoViewModel.operationItem?.max) {
                    goToAmountFragment(true)
                } else {
                    goToCardBalanceFragment(true)
                }
            } else {
                if (sharedCardInfoViewModel.operationItem?.min != sharedCardInfoViewModel.operationItem?.max) {
                    goToAmountFragment(true)
                } else {
                    goToChangeRateFragment(true)
                }
            }
            return
        }
        if (payErrorFragment?.isVisible == true || payWaitingFragment?.isVisible == true) {
            // The waiting screen's timer is cancelled before leaving, so it stops when the user
            // backs out.
            payWaitingFragment?.cancelTimer()
            goToVirtualCard()
            return
        }
        // Trips and operation lists come back to balance without animation, which builds a new
        // balance screen.
        if (tripsFragment?.isVisible == true || operationListFragment?.isVisible == true) {
            goToCardBalanceFragment(false)
            return
        }
        if (operationFragment?.isVisible == true) {
            // A hidden balance screen means the operation was opened from balance, so it is shown
            // again; otherwise the operation came from the list.
            if (balanceFragment?.isHidden == true) {
                goToCardBalanceFragment(true)
            } else {
                goToOperationsListFragment(true)
            }
            return
        }
        if (payFragment?.isVisible == true) {
            // Back first walks back through the web view's history; the exit prompt only starts
            // when there is no page to go back to.
            if (payFragment?.webView?.canGoBack() != true) {
                // Second press while the flag is still set leaves the payment for the virtual card
                // screen.
                if (payExitPressed) {
                    payExitPressed = false
                    hideSnackbar()
                    goToVirtualCard()
                    return
                }
                payExitPressed = true
                showSnackbar(0, getString(R.string.snackbarPayExit))
                // FastPayRunnable with code 0 is posted to the main looper after 3000 ms; the flag
                // stays set until something clears it.
                Handler(Looper.getMainLooper()).postDelayed(FastPayRunnable(this, 0), 3000L)
                return
            }
            try {
                // After goBack the method returns, so the checks below do not run for this
                // press.
                payFragment?.webView?.goBack()
            } catch (exception: Exception) {
                // Ignore
            }
            return
        }
        val cardFragment = virtualCardFragment
        if (cardFragment != null && cardFragment.isVisible) {
            // On the card screen with an operation in progress, back reloads the card screen with
            // hasOperation instead of starting the exit prompt.
            if (cardFragment.sharedInfo.operation.value != null) {
                goToVirtualCard(hasOperation = true)
                return
            }
        }
        if (exitPressed) {
            Logger.log("BACK", "2", false)
            exitPressed = false
            SessionManager.ctrlMagic = null
            // Clearing ctrlMagic first means the next launch takes the PIN pad branch in onCreate
            // again when PIN protection is on.
            finishAffinity()
            return
        }
        Logger.log("BACK", "1", false)
        exitPressed = true
        showSnackbar(0, getString(R.string.snackbarPressToExit))
        // FastPayRunnable with code 1 is posted after 3000 ms, the same pattern as the payment
        // exit prompt.
        Handler(Looper.getMainLooper()).postDelayed(FastPayRunnable(this, 1), 3000L)
    }

    /**
     * Routes the launch: only a user with an id and NFC mode 2 stays here, everyone else goes to
     * NewMainActivity. The chosen screen is started first, then view models and observers are set
     * up.
     */
    fun processLaunchIntent() {
        if (SessionManager.hasUserId() && FeatureFlags.hasNfcMode2()) {
            try {
                // When called after the PIN pad, the pad is removed and the loader shown while the
                // card screen is prepared.
                if (pinpadFragment?.isVisible == true) {
                    supportFragmentManager.beginTransaction().apply {
                        remove(pinpadFragment!!)
                        commit()
                    }
                    showLoading(false)
                }
            } catch (exception: Exception) {
                // Ignore fragment removal errors
            }

            // Splash colors are applied with toolbar code 0, which hides both toolbars until a
            // screen sets its own.
            setToolbarType(0, toolbarTypeSplash)

            // A shortcut extra wins over card_number when both are present; with neither, the
            // default card screen opens.
            if (intent.hasExtra("shortcut") && FeatureFlags.hasNfcMode2()) {
                handleShortcutIntent(intent)
            } else if (intent.hasExtra("card_number")) {
                handleCardNumberIntent(intent)
            } else {
                goToVirtualCardWithoutAnimation(true)
            }

            // The connection observer is attached only when the onCreate check found the device
            // offline, and only once.
            if (!App.isInternetAvailable) {
                if (!connectionObserverAdded) {
                    connectionObserverAdded = true
                    serverConnectViewModel.isConnected.observe(this, FastPayLiveDataObserver(this, 0))
                }
                serverConnectViewModel.connect()
            }

            // Cards are preloaded and card info refreshed on each launch handled here, after the
            // screen has been requested.
            virtualCardViewModel.preloadCards()
            virtualCardViewModel.initShortcuts()
            virtualCardViewModel.updateCardsInfo(true)
            regionMapViewModel.updateOfflineCityName()
            // FastPayLiveDataObserver codes 1 and 3 tie the offline city name and the current
            // operation to this activity's lifecycle.
            regionMapViewModel.offlineCityName.observe(this, FastPayLiveDataObserver(this, 1))
            overridePendingTransition(R.anim.fragment_transition_without_anim, R.anim.fragment_transition_without_anim)

            FeatureFlags.hasNfcMode2()
            sharedCardInfoViewModel.operation.observe(this, FastPayLiveDataObserver(this, 3))

            // Runs last, after the card view model has initialised shortcuts.
            VirtualCardShortcutHelper.checkShortcuts()
            return
        }
        // Reached only when the user id or NFC mode 2 check fails; this activity does not call
        // finish here.
        goToMainActivity()
    }

    // Navigation methods - transitions to detail fragments
    fun goToAmountFragment(animate: Boolean) {
        // A new AmountFragment replaces whatever is in content. onBackPressed passes animate =
        // true (no enter animation, slide-right exit); a forward open passes false (slide-in-left
        // enter, no exit animation).
        lifecycleScope.launch {
            setToolbarType(toolbarTypeColored, null)
            amountFragment = AmountFragment()
            supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(
                    if (animate) R.anim.fragment_transition_without_anim else R.anim.fragment_transition_slide_in_left,
                    if (animate) R.anim.fragment_transition_slide_in_right else R.anim.fragment_transition_without_anim
                )
                replace(R.id.content, amountFragment!!, "amount_fragment")
                commit()
            }
            showBackArrow(true)
            // Title depends on operation type: 0 shows the add title, any other type the change
            // title; operationItem must be set before this runs.
            val title = if (sharedCardInfoViewModel.operationItem!!.type == 0)
                getString(R.string.appBarTitleOperationAdd)
            else
                getString(R.string.appBarTitleOperationChange)
            setToolbarTitle(title, null, false)
        }
    }

    /**
     * Reuses a hidden balance screen when backing out of operation info, so its state is kept;
     * otherwise builds a new one.
     */
    fun goToCardBalanceFragment(animate: Boolean) {
        lifecycleScope.launch {
            setToolbarType(toolbarTypeColored, null)
            var foundExisting = false

            // Reuse needs all three: animated back navigation, a visible operation screen, and a
            // balance screen that is still hidden. If any fails, a fresh screen replaces content.
            if (animate && operationFragment?.isVisible == true) {
                if (balanceFragment?.isHidden == true) {
                    supportFragmentManager.beginTransaction().apply {
                        setCustomAnimations(R.anim.fragment_transition_without_anim, R.anim.fragment_transition_slide_in_bottom)
                        remove(operationFragment!!)
                        show(balanceFragment!!)
                        commit()
                    }
                    foundExisting = true
                }
            }

            if (!foundExisting) {
                // The last card id is passed only on animated back navigation. A fresh open gets null.
                balanceFragment = CardBalanceFragment(if (animate) sharedCardInfoViewModel.lastCardId else null)
                supportFragmentManager.beginTransaction().apply {
                    setCustomAnimations(
                        if (animate) R.anim.fragment_transition_without_anim else R.anim.fragment_transition_slide_in_top,
                        if (animate) R.anim.fragment_transition_slide_in_right else R.anim.fragment_transition_without_anim
                    )
                    replace(R.id.content, balanceFragment!!, "balance_fragment")
                    commit()
                }
            }

            showBackArrow(true)
            setToolbarTitle(getString(R.string.appBarTitleBalance), null, false)
        }
    }

    /**
     * Always builds a new ChangeRateFragment; the animate flag picks the same enter and exit
     * animations as goToAmountFragment.
     */
    fun goToChangeRateFragment(animate: Boolean) {
        lifecycleScope.launch {
            setToolbarType(toolbarTypeColored, null)
            changeRateFragment = ChangeRateFragment()
            supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(
                    if (animate) R.anim.fragment_transition_without_anim else R.anim.fragment_transition_slide_in_left,
                    if (animate) R.anim.fragment_transition_slide_in_right else R.anim.fragment_transition_without_anim
                )
                replace(R.id.content, changeRateFragment!!, "change_rate_fragment")
                commit()
            }
            showBackArrow(true)
            setToolbarTitle(getString(R.string.appBarTitleOperationChange), null, false)
        }
    }

    fun goToMainActivity() {
        // The flag value is passed as a raw int to addFlags.
        startActivity(Intent(this, NewMainActivity::class.java).addFlags(335593472))
    }

    fun openOperation(operationType: Int, operationItem: OperationItem?) {
        // Opening operation info is done by FastPayActivityOperationInfoJob on lifecycleScope with
        // this activity, the type and the item.
        lifecycleScope.launch { FastPayActivityOperationInfoJob(this@FastPayActivity, operationType, operationItem)() }
    }

    /**
     * Mirrors goToCardBalanceFragment for the operations list: a hidden list is shown again after
     * operation info, otherwise a new list is built for the current card number; the whole step is
     * wrapped so any failure leaves the screen as it was.
     */
    fun goToOperationsListFragment(animate: Boolean) {
        lifecycleScope.launch {
            setToolbarType(toolbarTypeMain, null)
            try {
                var existingFound = false
                if (animate && operationFragment?.isVisible == true) {
                    if (operationListFragment?.isHidden == true) {
                        supportFragmentManager.beginTransaction().apply {
                            setCustomAnimations(R.anim.fragment_transition_without_anim, R.anim.fragment_transition_slide_in_right)
                            remove(operationFragment!!)
                            show(operationListFragment!!)
                            commit()
                        }
                        existingFound = true
                    }
                }

                if (!existingFound) {
                    // The list is built for sharedCardInfoViewModel.cardNumber at this moment, not
                    // rebuilt if the number changes later.
                    operationListFragment = OperationListFragment(sharedCardInfoViewModel.cardNumber)
                    supportFragmentManager.beginTransaction().apply {
                        setCustomAnimations(
                            if (animate) R.anim.fragment_transition_without_anim else R.anim.fragment_transition_slide_in_top,
                            if (animate) R.anim.fragment_transition_slide_in_right else R.anim.fragment_transition_without_anim
                        )
                        replace(R.id.content, operationListFragment!!, "operations_list_fragment")
                        commit()
                    }
                }

                showBackArrow(true)
                // "..." matches any three characters and "$0 " puts each match back followed by a
                // space, so "1234567" becomes "123 456 7" and "123456" becomes "123 456 " with a
                // trailing space.
                val cardNum = sharedCardInfoViewModel.cardNumber
                // Group the card number digits by three
                setToolbarTitle(
                    getString(R.string.appBarTitleOperationsHistory),
                    Pattern.compile("...").matcher(cardNum).replaceAll("$0 "),
                    false
                )
            } catch (exception: Exception) {
                // Ignore
            }
        }
    }

    /**
     * Always opens with a slide-in-left animation; there is no back variant. Failures go to
     * handleError only while the coroutine is still active.
     */
    fun goToPurchaseFragment() {
        lifecycleScope.launch {
            setToolbarType(toolbarTypeColored, null)
            try {
                purchaseFragment = PurchaseFragment()
                supportFragmentManager.beginTransaction().apply {
                    setCustomAnimations(R.anim.fragment_transition_slide_in_left, R.anim.fragment_transition_without_anim)
                    replace(R.id.content, purchaseFragment!!, "purchase_fragment")
                    commit()
                }
                showBackArrow(true)
                // A null operationItem throws here and is handled in the catch below, after the
                // fragment has already been committed.
                val title = if (sharedCardInfoViewModel.operationItem!!.type == 0)
                    getString(R.string.appBarTitleOperationAdd)
                else
                    getString(R.string.appBarTitleOperationChange)
                setToolbarTitle(title, null, false)
            } catch (exception: Exception) {
                if (isActive) {
                    handleError(exception)
                }
            }
        }
    }

    /**
     * isRefreshing is reset to false first and set back to true only on the path that skips select
     * payment under flag 2.
     */
    fun goToSelectPaymentFragment(animate: Boolean) {
        sharedCardInfoViewModel.isRefreshing = false

        // Outcomes: flag 2 off, or sector 0, opens purchase directly; flag 2 on with sector null
        // or nonzero and flag 0 or 1 on opens select payment; flag 2 on with sector not 0 but
        // neither flag 0 nor 1 sets isRefreshing and opens purchase.
        if (FeatureFlags.isCardPurchase2()) {
            val sectorId = sharedCardInfoViewModel.sectorId
            if (sectorId == null || sectorId != 0) {
                if (FeatureFlags.isCardPurchase0() || FeatureFlags.isCardPurchase1()) {
                    lifecycleScope.launch {
                        setToolbarType(toolbarTypeColored, null)
                        try {
                            selectPaymentFragment = SelectPaymentFragment()
                            supportFragmentManager.beginTransaction().apply {
                                setCustomAnimations(
                                    if (animate) R.anim.fragment_transition_without_anim else R.anim.fragment_transition_slide_in_left,
                                    if (animate) R.anim.fragment_transition_slide_in_right else R.anim.fragment_transition_without_anim
                                )
                                replace(R.id.content, selectPaymentFragment!!, "select_payment_fragment")
                                commit()
                            }
                            showBackArrow(true)
                            setToolbarTitle(getString(R.string.appBarTitleSelectPaymethod), null, false)
                        } catch (exception: Exception) {
                            if (isActive) {
                                handleError(exception)
                            }
                        }
                    }
                    return
                }
                sharedCardInfoViewModel.isRefreshing = true
                goToPurchaseFragment()
                return
            }
        }
        goToPurchaseFragment()
    }

    /**
     * All parameters default to false; the work is done by GoToVirtualCardContinuation on
     * lifecycleScope, so the call returns before the screen changes.
     */
    fun goToVirtualCard(useCached: Boolean = false, hasOperation: Boolean = false, animate: Boolean = false) {
        lifecycleScope.launch {
            GoToVirtualCardContinuation(this@FastPayActivity, useCached, false, null, animate, hasOperation)()
        }
    }

    /**
     * Shows the plain loader first, since showLoading(false) with no colored screen visible picks
     * loadView, then opens the card screen with the given animate flag.
     */
    fun goToVirtualCardWithoutAnimation(animate: Boolean = false) {
        showLoading(false)
        goToVirtualCard(animate = animate)
    }

    /**
     * Sets window, action bar and status bar colors for a toolbar-less state; null reuses the
     * current toolbarType to pick colored or white, while the splash and PIN pad codes only change
     * the status bar color.
     */
    fun applyWindowTheme(barType: Int?) {
        try {
            if (barType == null) {
                if (toolbarType == toolbarTypeColored) {
                    window.setBackgroundDrawableResource(R.color.gradientWindowBackgroundEndColor)
                    supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.actionBarColorBackgroundColor)))
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBarColorBackgroundColor))
                    WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false
                } else {
                    window.setBackgroundDrawableResource(R.color.solidWhiteBackgroundColor)
                    supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.actionBarWhiteBackgroundColor)))
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBarWhiteBackgroundColor))
                    WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
                }
            } else if (barType == toolbarTypeSplash) {
                window.setBackgroundDrawableResource(R.color.gradientWindowBackgroundEndColor)
                supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.actionBarColorBackgroundColor)))
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBarSplashColor))
                WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false
            } else if (barType == toolbarTypePinpad) {
                window.setBackgroundDrawableResource(R.color.gradientWindowBackgroundEndColor)
                supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.actionBarColorBackgroundColor)))
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBarPinpadColor))
                WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false
            } else if (barType == toolbarTypeColored) {
                window.setBackgroundDrawableResource(R.color.gradientWindowBackgroundEndColor)
                supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.actionBarColorBackgroundColor)))
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBarColorBackgroundColor))
                WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false
            } else {
                window.setBackgroundDrawableResource(R.color.solidWhiteBackgroundColor)
                supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.actionBarWhiteBackgroundColor)))
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBarWhiteBackgroundColor))
                WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
            }
        } catch (exception: Exception) {
            // Ignore
        }

        // Whatever branch ran, both toolbars and blueBG end up hidden and toolbarType returns to
        // 0, so the next setupMainToolbar or setupBlueToolbar call is never skipped.
        toolbar.visibility = View.GONE
        toolbarColored.visibility = View.GONE
        blueBG.visibility = View.GONE
        toolbarType = 0
    }

    /**
     * Runs on lifecycleScope, so the views change after the current call returns; hides both
     * loader views and restores the up arrow.
     */
    fun hideLoading() {
        lifecycleScope.launch {
            try {
                Logger.log("LOADING_END", "!!!", false)
                loading = false
                loadView.visibility = View.GONE
                loadViewBlue.visibility = View.GONE
                if (supportActionBar != null) {
                    supportActionBar!!.setDisplayHomeAsUpEnabled(backArrowShown)
                }
            } catch (exception: Exception) {
                // Ignore
            }
        }
    }

    /**
     * The choice runs on lifecycleScope. The blue loader is used only when a balance, amount,
     * change rate, purchase, waiting or error screen is visible and isVisible is false; otherwise
     * the plain loader is shown. Example: balance visible with showLoading(false) shows
     * loadViewBlue.
     */
    fun showLoading(isVisible: Boolean) {
        Logger.log("LOADING_TR", "START", false)
        lifecycleScope.launch {
            loading = true
            val hasVisibleFragment = balanceFragment?.isVisible == true || amountFragment?.isVisible == true ||
                changeRateFragment?.isVisible == true || purchaseFragment?.isVisible == true ||
                payWaitingFragment?.isVisible == true || payErrorFragment?.isVisible == true

            if (hasVisibleFragment && !isVisible) {
                loadViewBlue.visibility = View.VISIBLE
                loadView.visibility = View.GONE
            } else {
                loadView.visibility = View.VISIBLE
                loadViewBlue.visibility = View.GONE
            }
        }
    }

    /**
     * Connectivity is checked again here instead of reading App.isInternetAvailable, and being
     * offline wins over any exception type.
     */
    fun handleError(exception: Exception) {
        hideLoading()

        val isInternetAvailable = try {
            val connectMgr = App.context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = connectMgr.getNetworkCapabilities(connectMgr.activeNetwork)
            capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (checkException: Exception) {
            Logger.log("INTERNET CHECK", "EXCEPTION", false)
            false
        }

        if (!isInternetAvailable) {
            showSnackbar(0, getString(R.string.snackbarErrorConnection))
        } else if (exception is APIException) {
            // Codes 4 and 5 clear the session and open NewMainActivity; code 8 also drops
            // CryptoUtils.secretKey and cachedValue; codes without a branch, and any non-API
            // exception, get the generic message.
            when (exception.statusCode) {
                2 -> showErrorSnackbar()
                3 -> showSnackbar(0, getString(R.string.snackbarError003))
                4, 5 -> {
                    SessionManager.clearSession()
                    goToMainActivity()
                }
                7 -> showSnackbar(0, getString(R.string.snackbarError007))
                8 -> {
                    showSnackbar(0, getString(R.string.snackbarError008))
                    CryptoUtils.secretKey = null
                    CryptoUtils.cachedValue = null
                }
                in 100..199 -> {
                    val errorMsg = getString(R.string.snackbarError1XX)
                    // The code carries the wait time in minutes
                    val minutes = exception.statusCode - 100
                    // Example: status 130 gives an offset of 30, added to the current calendar
                    // time and formatted as dd.MM.yyyy HH:mm into the message.
                    val calendar = Calendar.getInstance()
                    calendar.add(12, minutes)
                    val formatted = SimpleDateFormat("dd.MM.yyyy HH:mm").format(calendar.time)
                    showSnackbar(0, String.format(errorMsg, formatted))
                }
                500 -> showSnackbar(0, getString(R.string.snackbarError500))
                503 -> showSnackbar(0, getString(R.string.snackbarError503))
                -2 -> showSnackbar(0, getString(R.string.snackbarErrorConnection))
                -23 -> showSnackbar(0, getString(R.string.snackbarMifareUnsupported))
                else -> showSnackbar(0, getString(R.string.snackbarErrorException))
            }
        } else {
            showSnackbar(0, getString(R.string.snackbarErrorException))
        }
    }

    /**
     * Ignored while the payment screen is visible. Any failure, an unknown card, or a card not in
     * the user's stored set sends the user to NewMainActivity.
     */
    fun handleCardNumberIntent(intent: Intent) {
        if (payFragment?.isVisible == true) return

        try {
            val cardNumber = intent.getStringExtra("card_number")
            Logger.log("servertest", cardNumber.toString(), false)

            var vid: String? = null
            try {
                // A lookup failure, including a null extra, leaves vid null, which then leads to
                // NewMainActivity.
                vid = virtualCardViewModel.findCardIdByNumber(cardNumber!!)
            } catch (exception: Exception) {
                // Intentionally empty
            }

            if (vid.isNullOrEmpty()) {
                goToMainActivity()
            } else {
                val vcardGroup = SettingsKeys.getRegionalVCardGroupName(SessionManager.regionGroup, SessionManager.region)
                val raw = App.context.getSharedPreferences(vcardGroup, 0).getString("virtual-card-user-set", null)
                // The stored set is one "|" separated string; "a1|b2" becomes [a1, b2], and a
                // missing value gives an empty list that matches nothing.
                val vcardSet = raw?.split("|") ?: emptyList()

                if (ArrayList(vcardSet).contains(vid)) {
                    val vcardGroup2 = SettingsKeys.getRegionalVCardGroupName(SessionManager.regionGroup, SessionManager.region)
                    val editor = App.context.getSharedPreferences(vcardGroup2, 0).edit()
                    // commit writes synchronously, so the selected card is stored before the card
                    // screen is opened on the next lines.
                    editor.putString("virtual-card-selected", vid)
                    editor.commit()
                    useSavedCard = true
                    goToVirtualCardWithoutAnimation(true)
                } else {
                    goToMainActivity()
                }
            }
        } catch (exception: Exception) {
            goToMainActivity()
        }
    }

    /**
     * Unlike handleCardNumberIntent, the card screen always opens here; an unknown shortcut id
     * only skips storing it as the selected card.
     */
    fun handleShortcutIntent(intent: Intent) {
        if (payFragment?.isVisible == true) return

        try {
            val shortcutVid = intent.getStringExtra("shortcut")
            val vcardGroup = SettingsKeys.getRegionalVCardGroupName(SessionManager.regionGroup, SessionManager.region)
            val raw = App.context.getSharedPreferences(vcardGroup, 0).getString("virtual-card-user-set", null)
            val vcardSet = raw?.split("|") ?: emptyList()

            if (ArrayList(vcardSet).contains(shortcutVid)) {
                val vcardGroup2 = SettingsKeys.getRegionalVCardGroupName(SessionManager.regionGroup, SessionManager.region)
                val editor = App.context.getSharedPreferences(vcardGroup2, 0).edit()
                editor.putString("virtual-card-selected", shortcutVid)
                editor.commit()
            }
        } catch (exception: Exception) {
            // Ignore
        }

        // Reset even when the shortcut matched, so a shortcut launch never sets useSavedCard.
        useSavedCard = false
        goToVirtualCardWithoutAnimation(true)
    }

    /**
     * Does nothing when the colored toolbar is already current; otherwise makes it the action bar,
     * applies colored window colors and marks toolbarType as colored.
     */
    fun setupBlueToolbar() {
        try {
            if (toolbarType != toolbarTypeColored) {
                setSupportActionBar(toolbarColored)
                supportActionBar?.setDisplayShowTitleEnabled(false) // the screen's title is the toolbar's title text view, not the action bar's title
                window.setBackgroundDrawableResource(R.color.gradientWindowBackgroundEndColor)
                supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.actionBarColorBackgroundColor)))
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBarColorBackgroundColor))
                WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false
                toolbar.visibility = View.GONE
                toolbarColored.visibility = View.VISIBLE
                blueBG.visibility = View.VISIBLE
                toolbarType = toolbarTypeColored
            }
        } catch (exception: Exception) {
            // Ignore
        }
    }

    // Toolbar type management
    fun setToolbarType(blue: Int, barType: Int?) {
        // Dispatch: 0 applies the window theme for barType; 1 sets up the main toolbar; 2, 3 and 4
        // all set up the colored toolbar and leave toolbarType at 2; any other value applies the
        // theme with null.
        Logger.log("setToolbarType_A", blue.toString(), false)
        try {
            if (blue == 0) {
                applyWindowTheme(barType)
            } else if (blue == toolbarTypeMain) {
                setupMainToolbar()
            } else if (blue == toolbarTypeColored) {
                setupBlueToolbar()
            } else if (blue == toolbarTypePinpad) {
                setupBlueToolbar()
            } else if (blue == toolbarTypeSplash) {
                setupBlueToolbar()
            } else {
                applyWindowTheme(null)
            }
        } catch (exception: Exception) {
            // Ignore
        }
    }

    /**
     * Counterpart of setupBlueToolbar with white colors, dark status bar icons and the main
     * toolbar; skipped when it is already current.
     */
    fun setupMainToolbar() {
        try {
            if (toolbarType != toolbarTypeMain) {
                setSupportActionBar(toolbar)
                supportActionBar?.setDisplayShowTitleEnabled(false) // the screen's title is the toolbar's title text view, not the action bar's title
                window.setBackgroundDrawableResource(R.color.solidWhiteBackgroundColor)
                supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.actionBarWhiteBackgroundColor)))
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBarWhiteBackgroundColor))
                WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
                toolbar.visibility = View.VISIBLE
                toolbarColored.visibility = View.GONE
                blueBG.visibility = View.GONE
                toolbarType = toolbarTypeMain
            }
        } catch (exception: Exception) {
            // Ignore
        }
    }

    /**
     * The title always goes to both toolbars, but the subtitle exists only on the main toolbar. A
     * null or empty city hides it; otherwise it is shown and only its color and click listener
     * code depend on isClickable.
     */
    fun setToolbarTitle(title: String, cityName: String?, isClickable: Boolean) {
        Logger.log("ToolbarTitlesParams", "title=$title | city=$isClickable | subtitle=$cityName", false)
        toolbarTitle.text = title
        toolbarColoredTitle.text = title
        toolbarTitle.visibility = View.VISIBLE
        toolbarColoredTitle.visibility = View.VISIBLE
        ScreenHelpers.setTextColor(R.color.appToolbarTitleUnclickableColor, toolbarTitle)

        if (cityName == null || cityName.isEmpty()) {
            toolbarSubtitle.visibility = View.GONE
        } else {
            if (isClickable) {
                toolbarSubtitle.visibility = View.VISIBLE
                toolbarSubtitle.text = cityName
                ScreenHelpers.setTextColor(R.color.appToolbarSubtitleClickableColor, toolbarSubtitle)
                toolbarSubtitle.setOnClickListener(LoggingClickListener(0))
            } else {
                toolbarSubtitle.visibility = View.VISIBLE
                toolbarSubtitle.text = cityName
                ScreenHelpers.setTextColor(R.color.appToolbarSubtitleUnclickableColor, toolbarSubtitle)
                toolbarSubtitle.setOnClickListener(LoggingClickListener(1))
            }
        }
    }

    fun setCityTitle(cityName: String) {
        Logger.log("getIcon", "City = $city", false)
        // The argument becomes the title and the city field the clickable subtitle, so an empty
        // city hides the subtitle.
        setToolbarTitle(cityName, city, true)
    }

    /**
     * The value is stored before being applied so hideLoading and onResume can put the arrow back
     * later.
     */
    fun showBackArrow(show: Boolean) {
        backArrowShown = show
        supportActionBar?.setDisplayHomeAsUpEnabled(show)
    }

    fun startCardsChecks() {
        // First call clears errors with ClearDecErrorsCoroutine and observes the three card-check
        // work tags with codes 4, 5 and 6; later calls only reload card status.
        if (cardsCheckStarted) {
            virtualCardViewModel.reloadCardsStatus()
        } else {
            ClearDecErrorsCoroutine().execute()
            WorkManagerImpl.getInstance(App.context).getWorkInfosByTagLiveData(CardsCheckKeys.PAY_CARDS_CHECK)
                .observe(this, FastPayLiveDataObserver(this, 4))
            WorkManagerImpl.getInstance(App.context).getWorkInfosByTagLiveData(CardsCheckKeys.PROCESSING_CARDS_CHECK)
                .observe(this, FastPayLiveDataObserver(this, 5))
            WorkManagerImpl.getInstance(App.context).getWorkInfosByTagLiveData(CardsCheckKeys.BACKGROUND_CARDS_CHECK)
                .observe(this, FastPayLiveDataObserver(this, 6))
            // Set after all three observers are attached; the observers live for this activity's
            // lifecycle, so a new instance attaches them again.
            cardsCheckStarted = true
        }
    }

    companion object {
        @JvmField var initMarker = 0
    }
}
