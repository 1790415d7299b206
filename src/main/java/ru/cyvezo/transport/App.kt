/*
 * Holds process-wide app state in App's companion and the nested AppState: the current activity,
 * the fast-pay and foreground flags, card state, card ID lists and the virtual-card map. onCreate
 * must run first, because it sets mInstance and mMagic and every context accessor reads mInstance.
 * Card checks go through the single AppState instance `state`, whose @Synchronized methods guard
 * the shared lists and map. setCardStateDelayed takes a new card state, passes it to the current
 * activity's view model and schedules follow-up runnables on the main looper.
 */
package ru.cyvezo.transport

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.hilt.work.HiltWorkerFactory
import androidx.multidex.MultiDex
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp
import app.prefs.Logging
import app.prefs.SessionStore
import org.spongycastle.jce.provider.BouncyCastleProvider
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.ScanActivity
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.VirtualCard
import ru.cyvezo.transport.widget.CardShortcutWidget
import ru.cyvezo.transport.widget.CardWidget
import androidx.lifecycle.Lifecycle
import java.security.SecureRandom
import java.security.Security
import java.util.HashMap
import javax.inject.Inject
import kotlin.random.Random
import kotlin.random.asKotlinRandom

@HiltAndroidApp
class App : Hilt_App(), Configuration.Provider {
    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    companion object {
        /**
         * The setter gets a JVM name because its default name, setCurrentActivity(Activity), would
         * clash with the companion's setCurrentActivity function. Kotlin callers still assign the
         * property as usual.
         */
        @set:JvmName("setCurrentActivityValue") var currentActivity: Activity? = null
            set(value) { field = value; isFastPayActive = value is FastPayActivity } // as setCurrentActivity: the fast-pay flag goes with it
        /**
         * Assigned in onCreate. Any read before that throws UninitializedPropertyAccessException,
         * and every context accessor here reads it.
         */
        lateinit var mInstance: App
        lateinit var mMagic: String
        var isReady = true
        var isCardStatePending = false
        var isFastPayActive = false
        /**
         * setCardStateDelayed resets this to false at the start of every call. It sets it to true
         * only when it defers a -2 by posting DelayedRunnable(1).
         */
        var isCardStateChanging = false
        /**
         * Holds the last state applied by setCardStateDelayed. A deferred -2 leaves it unchanged,
         * and a value of 3 stops the deferred runnable from being posted.
         */
        var cardState = 0
        var isEnabled = true
        var hasActiveActivity = false
        var isOptionEnabled = true
        var isFeatureEnabled = true
        var selectedVirtualCardId: String? = null

        val loadedCardIds = mutableListOf<String>()
        val pendingCardIds = mutableListOf<String>()
        val virtualCards = HashMap<String, VirtualCard?>()
        val handlerMain = Handler(Looper.getMainLooper())
        val handlerBackground = Handler(Looper.getMainLooper())

        val state = AppState()

        /** Same object as state, under the name some callers use. */
        val appState: AppState get() = state

        /**
         * This getter and the context getter get explicit JVM names so they do not clash with the
         * getInstance and getContext functions declared beside them.
         */
        val instance: App
            @JvmName("instance") get() = mInstance

        /** The application object, read where a Context is wanted. */
        val me: App get() = mInstance

        fun getInstance(): App = mInstance

        val context: Context
            @JvmName("context") get() = AppState.getContext()

        /**
         * Like context, prefs and the functions getContext, getAppContext, appContext and getState
         * all return mInstance's application context.
         */
        val prefs: Context get() = AppState.getContext()

        fun getContext(): Context = AppState.getContext()

        fun getAppContext(): Context = AppState.getContext()

        fun appContext(): Context = AppState.getContext()

        fun getState(): Context = AppState.getContext()

        val magicKey: String get() = AppState.getMagicKey()

        /** Set by SplashFragment: false in offline mode, true once the online start succeeds. */
        var isFlagB = false

        /** Set by SplashFragment when it falls back to offline mode. */
        var isFlagA = false

        /** Offline (guest) start: the mode SplashFragment marks with isFlagA. */
        var isGuest: Boolean
            get() = isFlagA
            set(value) { isFlagA = value }

        /** The online mode SplashFragment sets (isFlagB), read by the card screens and view models. */
        val isOnline: Boolean get() = isFlagB

        /** The card screens' NFC variant reads the same online mode as isOnline. */
        val isNfcAvailable: Boolean get() = isFlagB

        /** Resumed state of the main activity; the card-screen check reads it as hasActiveActivity. */
        var isInForeground: Boolean
            get() = hasActiveActivity
            set(value) { hasActiveActivity = value }

        /** Resumed state of FastPayActivity, the same flag as isInForeground. */
        var isActivityVisible: Boolean
            get() = hasActiveActivity
            set(value) { hasActiveActivity = value }

        val isFastPayMode: Boolean get() = isFastPayActive

        val isFastPay: Boolean get() = isFastPayActive

        var isInternetAvailable = false
        var isServerAvailable = false
        var firstNavigation = true

        /** True once the main screen has started; notification intents wait for it. */
        var isStarted = false

        var extendedMode = true
        var listMenuEnabled = true
        var servicesEnabled = true
        var linksEnabled = true
        var refreshRequired = true
        var isUpdateAllowed = true
        var isNewsEnabled = true
        var isNewsSyncEnabled = true
        var isNewsPreloadEnabled = true
        var isRegistrationBannerEnabled = true
        var isNightecoreAvailable = true
        var restoreButtonEnabled = true
        var alwaysShowBanners = false
        var showBanner = true
        /** Splash's "data update waits for login" flag: SplashLoginTask clears it once the session is checked. */
        var debugFlag = true

        fun onMainScreenStarted() {
            isStarted = true
        }

        /**
         * Goes through AppState.setCurrentActivity. Assigning currentActivity there runs the
         * property setter, which already updates isFastPayActive, so the activity and the flag
         * stay in step on either path.
         */
        fun setCurrentActivity(newActivity: Activity) = AppState.setCurrentActivity(newActivity)

        val isCardScreenVisible: Boolean get() = AppState.isCardScreenVisible()

        /**
         * True for a NewMainActivity, ScanActivity or FastPayActivity in any lifecycle state short
         * of DESTROYED. A stopped activity in the background therefore still counts.
         */
        fun isAppVisible(): Boolean = AppState.isActivityAlive()

        fun sendWidgetUpdates() = AppState.sendWidgetUpdates()

        /**
         * The active network must have both the INTERNET and the VALIDATED capability. A connected
         * network that the system has not confirmed gives false, as do missing capabilities and
         * any exception.
         */
        fun hasInternet(): Boolean {
            return try {
                val manager = getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } catch (e: Exception) {
                false
            }
        }

        fun setColor(colorRes: Int, view: TextView) {
            view.setTextColor(ContextCompat.getColor(getContext(), colorRes))
        }

        /**
         * This check and the next three all call state.isCardLoaded. A card in loadedCardIds is
         * therefore loaded, in use, ignored and stale at once.
         */
        fun isCardLoaded(vid: String): Boolean = state.isCardLoaded(vid)

        /** A card whose status is being loaded counts as in use. */
        fun isCardInUse(vid: String): Boolean = state.isCardLoaded(vid)

        /** The periodic check skips cards whose status is being loaded. */
        fun isCardIgnored(vid: String): Boolean = state.isCardLoaded(vid)

        /** Data of a card whose status is being loaded is not yet current. */
        fun isCardDataStale(vid: String): Boolean = state.isCardLoaded(vid)

        fun isCardPending(vid: String): Boolean = state.isCardPending(vid)

        fun addPendingCardId(vid: String) = state.addPendingCardId(vid)

        fun getVirtualCard(vid: String): VirtualCard? = state.getVirtualCard(vid)

        fun putVirtualCard(vid: String, card: VirtualCard?) = state.putVirtualCard(vid, card)

        fun removeVirtualCard(vid: String) = state.removeVirtualCard(vid)
    }

    /**
     * The instance methods guard the card lists and map under the instance's lock. The forwarding
     * members hand off to the companion, which works on App's companion fields.
     */
    class AppState {

        val context: Context
            @JvmName("context") get() = getContext()

        /**
         * AppState.getContext() names the companion's function, not this method, so the call does
         * not recurse.
         */
        fun getContext(): Context = AppState.getContext()

        fun isActivityAlive(): Boolean = AppState.isActivityAlive()

        fun setCurrentActivity(newActivity: Activity) = AppState.setCurrentActivity(newActivity)

        fun sendWidgetUpdates() = AppState.sendWidgetUpdates()

        @Synchronized
        fun addPendingCardId(vid: String) {
            pendingCardIds.add(vid)
        }

        @Synchronized
        fun putVirtualCard(vid: String, card: VirtualCard?) {
            try {
                virtualCards[vid] = card
            } catch (e: Exception) {
            }
        }

        @Synchronized
        fun isCardLoaded(vid: String): Boolean {
            return loadedCardIds.contains(vid)
        }

        @Synchronized
        fun isCardPending(vid: String): Boolean {
            return pendingCardIds.contains(vid)
        }

        @Synchronized
        fun getVirtualCard(vid: String): VirtualCard? {
            try {
                return virtualCards[vid]
            } catch (e: Exception) {
                return null
            }
        }

        @Synchronized
        fun markCardLoaded(vid: String) {
            if (!isCardLoaded(vid)) {
                loadedCardIds.add(vid)
            }
        }

        @Synchronized
        fun removeVirtualCard(vid: String) {
            try {
                virtualCards.remove(vid)
            } catch (e: Exception) {
            }
        }

        /**
         * The preferences file name comes from the session's region group and region, so each
         * region keeps its own selection. When nothing is stored, selectedVirtualCardId becomes an
         * empty string, not null.
         */
        @Synchronized
        fun loadSelectedVirtualCard() {
            val regionalVCardGroupName = SettingsKeys.getRegionalVCardGroupName(
                SessionStore.regionGroup,
                SessionStore.region
            )
            selectedVirtualCardId = getContext()
                .getSharedPreferences(regionalVCardGroupName, Context.MODE_PRIVATE)
                .getString("virtual-card-selected", "")
        }

        companion object {

            /**
             * A -2 that arrives while isCardStatePending is set is deferred. The flag is cleared,
             * cardState and the view models are left alone, and DelayedRunnable(1) is posted after
             * delayMillis unless cardState is 3. Any other state is stored and clears the pending
             * flag when it is zero or below. It then goes to the view model of the FastPayActivity
             * or NewMainActivity that is current. Example: pending, cardState 1 and state -2 post
             * DelayedRunnable(1) and DelayedRunnable(2); with cardState 3, only DelayedRunnable(2)
             * is posted.
             */
            fun setCardStateDelayed(state: Int, delayMillis: Long) {
                try {
                    isCardStateChanging = false
                    Logging.log(
                        "CHANGE_CARD_STATE",
                        "$state | ${isCardStatePending}",
                        false
                    )
                    if (isCardStatePending && state == -2) {
                        isCardStatePending = false
                        if (cardState != 3) {
                            isCardStateChanging = true
                            val handler = Handler(Looper.getMainLooper())
                            val command = DelayedRunnable(1)
                            handler.postDelayed(command, delayMillis)
                        }
                    } else {
                        cardState = state
                        if (state <= 0) {
                            isCardStatePending = false
                        }
                        if (isFastPayActive) {
                            // This cast sits inside the outer try. If currentActivity is not a
                            // FastPayActivity, the call ends in the outer catch and
                            // DelayedRunnable(2) is never posted.
                            val fastPayActivity = currentActivity as FastPayActivity
                            try {
                                fastPayActivity.virtualCardViewModel.onCardStateChanged(state)
                            } catch (e1: Exception) {
                            }
                        } else {
                            val mainActivity = currentActivity as? NewMainActivity
                            try {
                                mainActivity?.virtualCardViewModel
                                    ?.onCardStateChanged(state)
                            } catch (e1: Exception) {
                            }
                        }
                    }
                    // This runs after both branches, so every call that gets this far schedules
                    // DelayedRunnable(2), whether the state was applied or deferred.
                    Handler(Looper.getMainLooper()).postDelayed(
                        DelayedRunnable(2),
                        delayMillis
                    )
                } catch (e: Exception) {
                }
            }

            /**
             * Handles the state like setCardStateDelayed, with a fixed follow-up delay of 5000 ms.
             */
            fun setCardState(state: Int) {
                setCardStateDelayed(state, 5000)
            }

            /**
             * Sends one explicit broadcast to each widget class, both using the cardStatusAction
             * of a fresh CardWidget. The separate try blocks let the shortcut widget's broadcast
             * go out even if the first one fails.
             */
            fun sendWidgetUpdates() {
                try {
                    val intent = Intent(getContext(), CardWidget::class.java)
                    intent.action = CardWidget().cardStatusAction
                    intent.putExtra("status_update", true)
                    getContext().sendBroadcast(intent)
                    Logging.log("widgetupd", "sendCardWidgetUpdate", false)
                } catch (e: Exception) {
                }
                try {
                    val intent2 = Intent(getContext(), CardShortcutWidget::class.java)
                    intent2.action = CardWidget().cardStatusAction
                    intent2.putExtra("status_update", true)
                    getContext().sendBroadcast(intent2)
                    Logging.log("widgetupd", "sendCardWidgetUpdate", false)
                } catch (e: Exception) {
                }
            }

            fun setCurrentActivity(newActivity: Activity) {
                currentActivity = newActivity
                isFastPayActive = newActivity is FastPayActivity
            }

            val context: Context
                @JvmName("context") get() = getContext()

            fun getContext(): Context {
                return mInstance.applicationContext
            }

            fun getMagicKey(): String {
                return mMagic
            }

            fun isActivityAlive(): Boolean {
                if (currentActivity is NewMainActivity && (currentActivity as NewMainActivity).lifecycle.currentState != Lifecycle.State.DESTROYED) {
                    return true
                }
                return if (currentActivity is ScanActivity && (currentActivity as ScanActivity).lifecycle.currentState != Lifecycle.State.DESTROYED) {
                    true
                } else {
                    currentActivity is FastPayActivity && (currentActivity as FastPayActivity).lifecycle.currentState != Lifecycle.State.DESTROYED
                }
            }

            /**
             * True only when hasActiveActivity is set and the card screen of the activity type
             * chosen by isFastPayActive is showing. If currentActivity is of the other type, the
             * cast fails and the result is false.
             */
            fun isCardScreenVisible(): Boolean {
                try {
                    return if (isFastPayActive) {
                        if (!hasActiveActivity) {
                            return false
                        }
                        isFastPayCardVisible(currentActivity as FastPayActivity)
                    } else if (!hasActiveActivity) {
                        false
                    } else {
                        isMainCardVisible(currentActivity as NewMainActivity)
                    }
                } catch (e: Exception) {
                    return false
                }
            }

            private fun isFastPayCardVisible(fastPayActivity: FastPayActivity): Boolean {
                try {
                    var cardFragment = fastPayActivity.virtualCardFragment
                    return if (cardFragment != null && cardFragment.isVisible && !fastPayActivity.loading) {
                        true
                    } else {
                        false
                    }
                } catch (e: Exception) {
                    return false
                }
            }

            /**
             * Either of two screens counts. A visible home fragment with neither the virtual-card
             * sheet nor the web service open makes this call openCardTab and return true, so the
             * check also navigates. Otherwise the transport card fragment's search fragment must
             * be visible and the card fragment must not be loading. For example, a visible search
             * fragment while loading is true gives false.
             */
            private fun isMainCardVisible(mainActivity: NewMainActivity): Boolean {
                try {
                    val homeFragment = mainActivity.homeFragment
                    if (homeFragment != null && homeFragment.isVisible) {
                        val home = mainActivity.homeFragment
                        if (home != null && !home.isVirtualCardSheetVisible() && !home.isWebServiceVisible()) {
                            NewMainActivity.openCardTab(null, null, mainActivity, false)
                            return true
                        }
                    }
                    var searchVisible = false
                    val transportCardFragment = mainActivity.transportCardFragment
                    if (transportCardFragment != null) {
                        val searchFragment = transportCardFragment.searchFragment
                        searchVisible = searchFragment != null && searchFragment.isVisible
                    }
                    if (!searchVisible) {
                        return false
                    }
                    val cardFragment = mainActivity.transportCardFragment
                    return cardFragment != null && !cardFragment.loading
                } catch (e: Exception) {
                    return false
                }
            }
        }
    }

    /**
     * WorkManager builds its workers through Hilt's factory, so the workers can receive injected
     * dependencies.
     */
    override fun getWorkManagerConfiguration(): Configuration {
            return Configuration.Builder().setWorkerFactory(workerFactory).build()
        }

    /**
     * MultiDex.install runs at this early hook so that classes in the secondary dex files can be
     * loaded by onCreate.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    /**
     * The order of steps matters. super.onCreate performs Hilt injection, and mInstance must be
     * set before AppState.getContext is called below.
     */
    override fun onCreate() {
        super.onCreate()
        // Registers the SpongyCastle provider at top priority. It is the "SC" provider that
        // CardService.deriveSecretKey asks for.
        Security.insertProviderAt(BouncyCastleProvider(), 1)
        mInstance = this
        // Each character is drawn from the 62-character pool with SecureRandom. Only the length
        // comes from a time-seeded Random, and it falls between 274 and 342 because nextInt's
        // upper bound is exclusive.
        val charPool = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        val random = SecureRandom().asKotlinRandom()
        val lengthRandom = Random(System.currentTimeMillis())
        val length = lengthRandom.nextInt(274, 343)
        val magic = (1..length)
            .map { charPool.random(random) }
            .joinToString("")
        try {
            // The string is saved as "ctrl-magic" only when the PIN is not secure, and commit
            // writes it synchronously. Failures are swallowed, so startup continues and mMagic is
            // still assigned.
            if (!SessionStore.SessionManager.isPinSecure()) {
                val prefs: SharedPreferences = AppState.getContext().getSharedPreferences(
                    "settings",
                    Context.MODE_PRIVATE
                )
                val editor = prefs.edit()
                editor.putString("ctrl-magic", magic)
                editor.commit()
            }
        } catch (e: java.lang.Exception) {
        }
        mMagic = magic
        app.util.AppHelpers.localizedContext(baseContext)
    }
}
