/*
 * Runs the splash screen: it first asks Play for update info, then either starts a flexible in-app
 * update or goes straight to loading. After that it checks connectivity and picks one of three
 * paths: online loading, offline mode, or an error snackbar with a retry action. The shared
 * activity view models are refreshed by updateData, and proceedWhenDataReady waits until none of
 * them reports loading before goToMain leaves the splash. The flag updateHandled stops onStart and
 * onRequestPermissionsResult from calling loadData before the update step is done. The field
 * offlineType decides what the snackbar actions do. Numbered SplashCallback, SplashRunnable and
 * observer instances receive this fragment and carry the asynchronous results.
 */
package app.ui2

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.messaging.FirebaseMessaging
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.launch
import app.error.APIException
import app.prefs.CryptoUtils
import app.prefs.FeatureFlags
import app.prefs.Logging
import app.prefs.MifareReader.NfcHelper
import app.prefs.SessionStore
import cards.CardsCheckKeys
import snackbar.SnackbarManager
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.activity.LocationViewModel
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SplashFragmentViewModel
import ru.cyvezo.transport.fragment.BannersViewModel
import ru.cyvezo.transport.fragment.FaqViewModel
import ru.cyvezo.transport.fragment.InfoViewModel
import ru.cyvezo.transport.fragment.NewsViewModel
import ru.cyvezo.transport.fragment.ProfileViewModel
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.VirtualCardShortcutHelper
import ru.ps55.omka.R

/**
 * Holds mutable launch state that the lifecycle callbacks and the asynchronous callbacks read and
 * write. Every method here touches views or the activity, so each expects to run while the
 * fragment is attached.
 */
class SplashFragment : Hilt_SplashFragment() {
    /**
     * Cleared only by the retry action in showErrorRetry, just before loading restarts.
     */
    private var dotsLoaded = true

    companion object {
        /**
         * The default value of offlineType. It is also set by loadData when no validated internet
         * is found, and it selects the "no internet" snackbar text and the onlineMode action.
         */
        const val NO_OFFLINE_TYPE = 0
        /**
         * Set only by processError on a -2 error during the first launch. It makes the snackbar
         * actions and onResume call refreshMain instead of retrying in place.
         */
        val OFFLINE_TYPE_SERVER = 1

        /**
         * Passed as the request code to startUpdateFlowForResult and exposed through
         * getInAppUpdateCode, so the activity's result handling can tell the update flow's result
         * apart from others.
         */
        private val IN_APP_UPDATE_CODE = 376981

        fun getInAppUpdateCode() = IN_APP_UPDATE_CODE
    }

    /**
     * Chooses the action and the message of the offline and retry snackbars, and whether onResume
     * refreshes the main screen.
     */
    var offlineType = NO_OFFLINE_TYPE

    /**
     * Set true in onPause and back to false in onResume and just before each SplashRunnable thread
     * starts, so that a runnable starts while the fragment counts as active.
     */
    var paused = false

    /**
     * onStart needs every entry here to be granted. If a single one is missing, the whole array is
     * requested again.
     */
    private val REQUIRED_PERMISSIONS = arrayOf(
        Manifest.permission.INTERNET,
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_NOTIFICATION_POLICY,
        Manifest.permission.FOREGROUND_SERVICE,
        Manifest.permission.POST_NOTIFICATIONS,
    )

    /**
     * Number of days after a recorded update time during which the same available version does not
     * reopen the update flow.
     */
    private val UPDATE_REMIND_DAYS: Int = 7

    lateinit var dotsFront: View
    lateinit var dotsBack: View
    lateinit var appSubtitle: TextView

    /**
     * Becomes true only after updateData has issued all its update calls. proceedWhenDataReady
     * does nothing while it is false.
     */
    var dataLoading = false

    /**
     * The observer that the most recent updateData call added to regionMapViewModel.loading, kept
     * so the next call can remove it.
     */
    private var regionLoadingObserver: SplashCallback? = null
    /**
     * Reset to false by refreshMain.
     */
    var refreshed = false

    lateinit var appUpdateManager: AppUpdateManager
    /**
     * Registered only when the update flow is started. It is unregistered in onUpdateResult on any
     * result other than RESULT_OK.
     */
    internal lateinit var appUpdateListener: AppUpdateStateListener
    /**
     * Stays 0 until handleUpdateInfo sees an available update. saveUpdateState stores the version
     * only when this is above 0.
     */
    private var availableVersionCode: Int = 0
    /**
     * -1 means "recorded today or in the future". 0 means "a different version than the one last
     * recorded". Larger values are whole days since the stored update-time.
     */
    private var daysSinceUpdate: Long = 0
    /**
     * Gates the loadData calls in onStart and onRequestPermissionsResult, so loading does not
     * start until the update check has been decided.
     */
    var updateHandled: Boolean = false


    /**
     * Decides whether to open the flexible update flow or to continue loading. When the flow is
     * opened, loading waits for onUpdateResult. Otherwise restartLoading and loadData run here.
     */
    fun handleUpdateInfo(appUpdateInfo: AppUpdateInfo) {
        Logging.logger.log(
            "UPDATE APP",
            "updateAvailability = ${appUpdateInfo.updateAvailability()}, installStatus = ${appUpdateInfo.installStatus()}"
        )
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            var remindUser = true
            try {
                Logging.logger.log("UPDATE APP", "UPDATE AVAILABLE")

                // Kept in a field so saveUpdateState can later record which version the user was
                // prompted for.
                availableVersionCode = appUpdateInfo.availableVersionCode()

                val now = System.currentTimeMillis()
                val prefs = App.context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                // The value is 0 when the key was never stored. In that case diff equals the
                // current epoch time, daysSinceUpdate becomes very large, and the flow opens.
                val lastUpdateTime = prefs.getLong("update-time", 0)
                var diff = now - lastUpdateTime
                // Worked cases: a save 3 days ago gives 3, which is below 7, so the flow is
                // skipped. A save 10 days ago gives 10, so the flow opens. A save earlier today
                // gives 0, which is then turned into -1, so the flow is skipped. A save time in
                // the future gives -1.
                daysSinceUpdate = if (diff > 0) {
                    java.util.concurrent.TimeUnit.MILLISECONDS.toDays(diff)
                } else {
                    -1
                }
                // A same-day save would otherwise give 0, which the check below treats as a new
                // version and would reopen the flow.
                if (daysSinceUpdate == 0L) daysSinceUpdate = -1

                Logging.logger.log("UPDATE APP", "DAYS ${daysSinceUpdate}")

                // The default is the available version itself. With no stored version the two
                // compare equal, and daysSinceUpdate is left as computed.
                val alarmedOnce = prefs.getInt("update-version", availableVersionCode)
                // A version different from the last recorded one resets the count to 0, so the
                // flow opens at once whatever the days say.
                if (availableVersionCode != alarmedOnce) daysSinceUpdate = 0

                Logging.logger.log("UPDATE APP", "DAYS ${daysSinceUpdate}")

                // Start the update flow unless the user was reminded within the last few days
                if (!(daysSinceUpdate != 0L && daysSinceUpdate < UPDATE_REMIND_DAYS)) {
                    val handler = Handler(Looper.getMainLooper())
                    appUpdateListener = AppUpdateStateListener(handler, this)
                    // The listener is registered before the flow starts, so it sees progress
                    // events from the flow.
                    appUpdateManager.registerListener(appUpdateListener)

                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo, AppUpdateType.FLEXIBLE,
                        requireActivity(),
                        IN_APP_UPDATE_CODE
                    )
                    // Only reached when startUpdateFlowForResult did not throw. A failure leaves
                    // remindUser true, so loading still goes ahead below.
                    remindUser = false
                }
            } catch (e: Exception) {
            }

            if (remindUser) {
                // Guards against starting the loading twice when this callback fires again, for
                // example from the update info request in onResume.
                if (!updateHandled) {
                    updateHandled = true
                    restartLoading()
                    loadData()
                }
            }
        } else {
            Logging.logger.log("UPDATE APP", "UPDATE NOT AVAILABLE")

            // The dots were hidden by requestAppUpdateInfo while the check ran.
            dotsFront.visibility = View.VISIBLE
            dotsBack.visibility = View.VISIBLE
            updateHandled = true
            restartLoading()
            loadData()
        }
    }

    /**
     * Hides the loader while Play is queried. On success the result goes to handleUpdateInfo, and
     * on failure to SplashCallback 16.
     */
    fun requestAppUpdateInfo() {
        dotsFront.visibility = View.INVISIBLE
        dotsBack.visibility = View.INVISIBLE
        appUpdateManager = AppUpdateManagerFactory.create(App.context)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        // The update info task completes asynchronously. Nothing else starts loading until one of
        // these two listeners runs.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo -> handleUpdateInfo(appUpdateInfo) }
            .addOnFailureListener(SplashCallback(this, 16))
    }

    /**
     * True until goToMain runs. After that, proceedWhenDataReady ignores later loading-state
     * changes.
     */
    var splashShown = true

    /**
     * Stays true until the in-app update reports progress, so the delayed check after a pending
     * update starts loading only when nothing happened.
     */
    var isFirstRun = true

    /**
     * Cleared by the runnable once the network is back, as the comment where it is set says.
     */
    var connectionErrorShown = false

    /**
     * Goes on after the push token request: watches whether the user still has to sign up.
     */
    fun continueLaunch() {
        // The sign-up observer is attached to the current view lifecycle owner, so it stops when
        // the view is destroyed.
        observeSplashState()
    }
    /**
     * Runs after every loading change. It goes ahead only when updateData has finished issuing its
     * calls, every shared view model's loading value is not true (null counts as done), and no
     * indefinite snackbar is showing.
     */
    fun proceedWhenDataReady() {
        val prepareComplete: Boolean = dataLoading

        val regionMapViewModel = regionMapViewModel.loading.value
        val faqViewModel = faqViewModel.loading.value
        val bannersViewModel = bannersViewModel.loading.value
        val servicesViewModel = servicesViewModel.loading.value
        val newsViewModel = newsViewModel.loading.value
        val infoViewModel = infoViewModel.loading.value
        val profileViewModel = profileViewModel.loading.value

        Logging.logger.log(
            "PERMISSION", "CHECK UPDATE - START=" +
                    prepareComplete + "|" +
                    regionMapViewModel + "|" +
                    faqViewModel + "|" +
                    newsViewModel + "|" +
                    infoViewModel + "|" +
                    profileViewModel
        )

        if (prepareComplete) {
            // Each value is compared with "!= true" rather than "== false", so a view model that
            // has never published a loading state does not hold the splash.
            if (regionMapViewModel != true &&
                faqViewModel != true &&
                bannersViewModel != true &&
                servicesViewModel != true &&
                newsViewModel != true &&
                infoViewModel != true &&
                profileViewModel != true
            ) {
                // A visible snackbar with duration -2 is the persistent offline or retry message
                // from this fragment. While it shows, the flow stops and waits for its action.
                if (!(((activity as BaseActivity).snackbarManager?.snackbar?.isVisible == true) && ((activity as BaseActivity).snackbarManager?.duration == -2))) {
                    if (splashShown) {
                        Logging.logger.log("PERMISSIONS", "PREPARE DATA COMPLETE")

                        // With App.isFlagB set, which onlineMode sets before logging in, the
                        // offline snackbar is skipped and the main screen opens directly.
                        if (App.isFlagB) {
                            goToMain()
                            return
                        }

                        (activity as BaseActivity).snackbarManager = SnackbarManager.make(parentFragmentManager)
                        (activity as BaseActivity).snackbarManager?.setAction(
                            getString(R.string.snackbarOfflineModeButton)
                        ) {
                            // Server offline triggers a full refresh through refreshMain. The
                            // no-internet case tries the online path again through onlineMode.
                            if (offlineType == OFFLINE_TYPE_SERVER) refreshMain() else onlineMode()
                        }
                        (activity as BaseActivity).snackbarManager?.duration = -2
                        (activity as BaseActivity).snackbarManager?.setMessage(
                            if (offlineType == OFFLINE_TYPE_SERVER)
                                getString(R.string.snackbarOfflineModeNoServerConnection)
                            else
                                getString(R.string.snackbarOfflineModeNoInternet)
                        )

                        Logging.logger.log("SNACKBAR", "SHOW SPLASH1")

                        (activity as BaseActivity).snackbarManager?.show()

                        lifecycleScope.launch {
                            PrepareDataCompleteCoroutine(this@SplashFragment).invoke(this)
                        }

                        if (offlineType == NO_OFFLINE_TYPE && !connectionErrorShown) {
                            // Started only for the no-internet case, once until the network is
                            // back (the runnable clears the flag); paused is cleared first so
                            // the runnable sees the fragment as active.
                            connectionErrorShown = true
                            // The thread starts only after paused has been cleared, because also
                            // runs before start.
                            Thread(SplashRunnable(this@SplashFragment, 1)).also { paused = false }
                                .start()
                        }
                        // Returning here skips the log below, which is only written when the
                        // snackbar or splashShown conditions stop the flow.
                        return

                    }
                }
                Logging.logger.log("SPLASH", "PREPARE COMPLETE BUT SNACKBAR")
            }
        }
    }

    /**
     * Shows the loader and clears splashShown, so later calls to proceedWhenDataReady stop.
     * SplashRunnable 2 is then posted on the main thread to run 3000 ms later.
     */
    fun goToMain() {
        // A failure while sending widget updates must not stop the transition, so it is ignored.
        try {
            App.sendWidgetUpdates()
        } catch (e: Exception) {
        }

        lifecycleScope.launch {
            dotsFront.visibility = View.VISIBLE
            dotsBack.visibility = View.VISIBLE
        }
        splashShown = false
        Handler(Looper.getMainLooper()).postDelayed(SplashRunnable(this, 2), 3000)
    }

    /**
     * Starts loading only when the migration state is exactly false; a null value does nothing.
     * With validated internet it asks Firebase for the push token. Without it, it enters offline
     * mode or reports error -2.
     */
    fun loadData() {
        try {
            // Location updates are only started on the first launch. A failure here is ignored, so
            // loading still continues.
            if (SessionStore.firstLaunch) {
                locationViewModel.startLocationUpdates()
            }
        } catch (e: Exception) {
        }

        try {
            Logging.logger.log("SPLASH_PROBLEM", "START LOAD")

            // A false migration state means loading may go ahead; a PIN to enter first (true)
            // leaves it to the PIN pad.
            if (splashViewModel.migrationReady.getValue() == false) {
                var internetAvailable = false

                try {
                    val connectivityManager = App.context.getSystemService(
                        Context.CONNECTIVITY_SERVICE
                    ) as ConnectivityManager

                    val network = connectivityManager.activeNetwork
                    val capabilities = connectivityManager.getNetworkCapabilities(network)
                    // Both INTERNET and VALIDATED are required, so a network without working
                    // internet access counts as offline.
                    internetAvailable =
                        capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                } catch (e: Exception) {
                    Logging.logger.log("INTERNET CHECK", "EXCEPTION")
                    internetAvailable = false
                }

                if (internetAvailable) {
                    Logging.logger.log("SPLASH_PROBLEM", "INTERNET OK")

                    // The token arrives asynchronously in SplashCallback 13. This method returns
                    // before the next step begins.
                    FirebaseMessaging.getInstance().token.addOnCompleteListener(
                        SplashCallback(
                            this,
                            13
                        ) as com.google.android.gms.tasks.OnCompleteListener<String>
                    )
                } else {
                    offlineType = NO_OFFLINE_TYPE
                    Logging.logger.log("SPLASH_PROBLEM", "INTERNET KO")

                    // Offline mode needs a previous launch and either an unregistered session or a
                    // stored user id. Otherwise nothing cached can be shown, so an error is
                    // reported.
                    if (!SessionStore.firstLaunch && (SessionStore.SessionManager.isUnregistered(false) || SessionStore.SessionManager.hasUserId())) {
                        Logging.logger.log("SPLASH_PROBLEM", "OFFLINE MODE")
                        offlineMode()
                    } else {
                        Logging.logger.log("SPLASH_PROBLEM", "PROCESS ERROR")
                        // processError checks connectivity again. With no internet it shows the
                        // connection-error snackbar, and the -2 branch there is never reached from
                        // this call.
                        processError(APIException(-2))
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure during loading becomes error -1, which shows the generic message. A
            // failure of the error handling itself is ignored.
            try {
                processError(APIException(-1))
            } catch (e: Exception) {
            }
        }
    }

    /**
     * An exception here, such as reading viewLifecycleOwner when no view exists, is ignored, and
     * no observer is attached.
     */
    fun observeSplashState() {
        try {
            val owner = viewLifecycleOwner
            splashViewModel.notAuthorized.observe(owner, SplashSignupObserver(this, owner, 0))
        } catch (e: Exception) {
        }
    }

    /**
     * Marks the app as offline through App.isFlagA and clears App.isFlagB, so proceedWhenDataReady
     * shows the offline snackbar instead of going to main. It then refreshes the cached data
     * through updateData.
     */
    fun offlineMode() {
        Logging.logger.log("SPLASH_PROBLEM", "OFFLINE MODE")

        lifecycleScope.launch {
            dotsFront.visibility = View.VISIBLE
            dotsBack.visibility = View.VISIBLE
        }
        App.isFlagA = true
        App.isFlagB = false

        updateData()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The splash layout is shared with the activity splash. The offline button's click handler
        // receives this fragment.
        val v: View = inflater.inflate(R.layout.activity_splash, container, false)

        dotsFront = v.findViewById(R.id.dotsLoaderFront)
        dotsBack = v.findViewById(R.id.dotsLoaderBack)
        appSubtitle = v.findViewById(R.id.appSubtitle)
        v.findViewById<View>(R.id.offlineButton).setOnClickListener(ClickHandler(this, 0))

        try {
            // All observers are bound to the view lifecycle owner, so they are removed when the
            // view is destroyed and added again if it is recreated. Each one reports through a
            // numbered SplashCallback.
            regionMapViewModel.errorState.observe(viewLifecycleOwner, SplashCallback(this, 1))

            splashViewModel.debugFlag.observe(viewLifecycleOwner, SplashCallback(this, 4))

            profileViewModel.error
                .observe(viewLifecycleOwner, SplashCallback(this, 5))

            splashViewModel.regionsState.observe(viewLifecycleOwner, SplashCallback(this, 6))

            newsViewModel.loading.observe(viewLifecycleOwner, SplashCallback(this, 7))

            faqViewModel.loading.observe(viewLifecycleOwner, SplashCallback(this, 8))

            profileViewModel.loading.observe(viewLifecycleOwner, SplashCallback(this, 9))

            infoViewModel.loading.observe(viewLifecycleOwner, SplashCallback(this, 10))

            bannersViewModel.loading.observe(viewLifecycleOwner, SplashCallback(this, 11))

            servicesViewModel.loading.observe(viewLifecycleOwner, SplashCallback(this, 12))

            // The region name is only observed after the first launch.
            if (!SessionStore.firstLaunch) {
                regionMapViewModel.regionName.observe(
                    viewLifecycleOwner,
                    SplashCallback(this, 2)
                )
            }

            splashViewModel.migrationReady.observe(viewLifecycleOwner, SplashCallback(this, 3))
        } catch (e: NoClassDefFoundError) {
            processError(APIException(-1))
        } catch (e: Exception) {
            processError(APIException(-1))
        }

        return v
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }


    /**
     * The permission request made in onStart returns here. Loading starts only if the update step
     * has already been decided, otherwise handleUpdateInfo or onUpdateResult starts it.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        Logging.logger.log("SPLASH", "GO TO LOAD")

        try {
            if (updateHandled) {
                loadData()
            }
        } catch (e: NoClassDefFoundError) {
            processError(APIException(-1))
        }
    }

    /**
     * Queries Play again on every resume so SplashCallback 0 can act on the current update state.
     * If appUpdateManager was never created, the lateinit access throws and is ignored.
     */
    override fun onResume() {
        super.onResume()
        try {
            appUpdateManager.appUpdateInfo.addOnSuccessListener(SplashCallback(this, 0))
        } catch (e: Exception) {
        }
        paused = false
        try {
            NfcHelper.enableForegroundDispatch(requireActivity())
        } catch (e: Exception) {
        }

        // In server-offline mode, coming back to the screen reloads the main screen instead of
        // waiting for the retry action.
        if (offlineType == OFFLINE_TYPE_SERVER) {
            try {
                refreshMain()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * On the first launch, missing permissions are requested before any loading, unless the
     * session is PIN-secured and isCtrlMagicEmpty reports true. In that case loading goes on
     * without the request.
     */
    override fun onStart() {
        super.onStart()

        var permissionsOk = true
        for (permission in REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(
                    App.context,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionsOk = false
                break
            }
        }
        if (!permissionsOk) {
            if (SessionStore.firstLaunch) {
                if (!(SessionStore.SessionManager.isPinSecure() && SessionStore.SessionManager.isCtrlMagicEmpty())) {
                    Logging.logger.log("PERMISSIONS", "REQUEST FROM SPLASH")
                    ActivityCompat.requestPermissions(
                        requireActivity(),
                        REQUIRED_PERMISSIONS,
                        0
                    )
                    // Returning skips loadData. onRequestPermissionsResult picks loading up once
                    // the user has answered.
                    return
                }
            }
        }

        // On the very first start this is false, because the update check from onViewCreated has
        // not finished yet.
        if (updateHandled) {
            loadData()
        }
    }

    /**
     * Watches the background card-check work tag, then starts the update check that leads to the
     * first loadData call.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Captured by the observer, so a running work item seen once stays recorded for later
        // emissions too.
        var existingBackgroundCardsCheck: WorkInfo? = null
        WorkManager.getInstance(App.context)
            .getWorkInfosByTagLiveData(CardsCheckKeys.BACKGROUND_CARDS_CHECK)
            .observe(
                this,
                Observer<List<WorkInfo>> { workInfos ->
                    try {
                        for (workInfo in workInfos) {
                            if (workInfo != null &&
                                workInfo.state == WorkInfo.State.RUNNING
                            ) {
                                existingBackgroundCardsCheck = workInfo
                            }
                        }
                    } catch (e: Exception) {
                    }
                    try {
                        // Virtual cards are checked only when a card check is running, this is not
                        // the first launch, a user id exists and card-go mode is on. A failure is
                        // ignored.
                        if (existingBackgroundCardsCheck != null && !SessionStore.firstLaunch && SessionStore.SessionManager.hasUserId() && SessionStore.SessionManager.isCardGoMode()) {
                            virtualCardViewModel.checkVirtualCards()
                        }
                    } catch (e: Exception) {
                    }
                }
            )
        // The update check comes first; loading starts once it is handled.
        requestAppUpdateInfo()
    }

    /**
     * Leaves offline mode: it clears offlineType, shows the loader, dismisses the current
     * snackbar, sets App.isFlagB and logs in through SplashLoginTask. Any failure is reported as
     * error -2.
     */
    fun onlineMode() {
        Logging.logger.log("SPLASH_PROBLEM", "ONLINE MODE")

        try {
            offlineType = NO_OFFLINE_TYPE

            lifecycleScope.launch {
                dotsFront.visibility = View.VISIBLE
                dotsBack.visibility = View.VISIBLE
            }
            try {
                if ((activity as BaseActivity).snackbarManager != null) (activity as BaseActivity).snackbarManager!!.dismiss()
            } catch (e: Exception) {
            }

            App.isFlagB = true

            // The login runs in the fragment-scoped view model's scope, not in the view lifecycle
            // scope.
            splashViewModel.viewModelScope.launch {
                SplashLoginTask(this, splashViewModel).login()
            }
        } catch (e: Exception) {
            processError(APIException(-2))
        }
    }

    /**
     * Hides the loader and reports an error. Without validated internet it always shows the
     * connection snackbar and starts SplashRunnable 0, whatever the exception. With internet, an
     * APIException's status code picks the reaction, and anything else shows the generic message
     * with a retry action.
     */
    fun processError(exception: Exception) {
        lifecycleScope.launch {
            dotsFront.visibility = View.INVISIBLE
            dotsBack.visibility = View.INVISIBLE
        }

        var internetAvailable = false

        try {
            val connectivityManager = App.context.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager

            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            internetAvailable =
                capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (e: Exception) {
            Logging.logger.log("INTERNET CHECK", "EXCEPTION")
            internetAvailable = false
        }

        var message: String? = null

        if (!internetAvailable) {
            (activity as BaseActivity).showSnackbar(
                -2, getString(
                    R.string.snackbarErrorConnection
                )
            )
            // paused is cleared before the thread starts, the same order proceedWhenDataReady
            // uses.
            Thread(SplashRunnable(this, 0)).also { paused = false }.start()
        } else {
            if (exception is APIException) {
                val code = exception.statusCode
                if (code == 2) {
                    (activity as BaseActivity).showErrorSnackbar()
                } else if (code == 3) {
                    // Codes 3, 4 and 5 drop the stored session and reload the main screen, so
                    // loading starts again from an unauthorised state.
                    SessionStore.SessionManager.clearSession()
                    refreshMain()
                } else if (code == 4) {
                    SessionStore.SessionManager.clearSession()
                    refreshMain()
                } else if (code == 5) {
                    SessionStore.SessionManager.clearSession()
                    refreshMain()
                } else if (code == 7) {
                    (activity as BaseActivity).showSnackbar(
                        0, getString(
                            R.string.snackbarError007
                        )
                    )
                } else if (code == 8) {
                    // Both CryptoUtils fields are cleared before the message is shown.
                    CryptoUtils.cachedValue = null
                    CryptoUtils.secretKey = null

                    (activity as BaseActivity).showSnackbar(
                        0, getString(
                            R.string.snackbarError008
                        )
                    )
                } else if (code / 100 == 1) {
                    message = String.format(getString(R.string.snackbarError1XX),
                        SimpleDateFormat("dd.MM.yyyy HH:mm").format(
                            Calendar.getInstance().apply {
                                add(
                                    Calendar.MINUTE,
                                    code - 100
                                )
                            }.time)
                    )
                    showErrorRetry(message)
                } else if (code == 500) {
                    message = getString(R.string.snackbarError500)
                    showErrorRetry(message)
                } else if (code == 503) {
                    message = getString(R.string.snackbarError503)
                    showErrorRetry(message)
                } else if (code == -2) {
                    // On the first launch nothing cached exists, so the server-offline state is
                    // set and the retry action calls refreshMain. On later launches
                    // SplashUnconnectErrorHandler takes over.
                    if (SessionStore.firstLaunch) {
                        offlineType = OFFLINE_TYPE_SERVER
                        message = getString(R.string.snackbarOfflineModeNoServerConnection)
                        showErrorRetry(message)
                    } else {
                        lifecycleScope.launch {
                            SplashUnconnectErrorHandler(this@SplashFragment).handle()
                        }
                    }
                } else {
                    message = getString(R.string.snackbarErrorException)
                    showErrorRetry(message)
                }
            } else {
                message = getString(R.string.snackbarErrorException)
                showErrorRetry(message)
            }
        }
    }

    /**
     * Despite its name, the argument is compared with activity result codes. RESULT_OK records the
     * prompt and keeps the listener, and this method starts no loading. Any other result
     * unregisters the listener and starts loading.
     */
    fun onUpdateResult(requestCode: Int) {
        try {
            dotsFront.visibility = View.VISIBLE
            dotsBack.visibility = View.VISIBLE

            Logging.logger.log("UPDATE APP", "RESULT CODE $requestCode")

            if (requestCode == RESULT_OK) {
                saveUpdateState()
            } else {
                appUpdateManager.unregisterListener(appUpdateListener)
                // Only a cancel records the prompt, which delays the next reminder. Other failures
                // leave the stored state as it was, so the next check prompts again.
                if (requestCode == RESULT_CANCELED) {
                    saveUpdateState()
                }
                updateHandled = true
                restartLoading()
                loadData()
            }
        } catch (e: Exception) {
            // Any failure here still records the prompt and starts loading. This path leaves
            // updateHandled unchanged.
            saveUpdateState()
            restartLoading()
            loadData()
        }
    }

    /**
     * Asks NewMainActivity to reset its splash. If the activity is not a NewMainActivity, or the
     * call fails, error -1 is shown instead.
     */
    fun refreshMain() {
        Logging.logger.log("SPLASH", "Refresh")

        refreshed = false
        try {
            NewMainActivity.showSplash(activity as NewMainActivity, false)
        } catch (e: Exception) {
            try {
                processError(APIException(-1))
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Writes the two keys that handleUpdateInfo reads. The version is written only when an update
     * was seen. The time is always written, so the 7-day reminder window starts now.
     */
    fun saveUpdateState() {
        try {
            if (availableVersionCode > 0) {
                var edits =
                    App.context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .edit();
                edits.putInt("update-version", availableVersionCode)
                // commit writes synchronously, so the values are stored before the next update
                // check reads them.
                edits.commit()
            }
            val x = System.currentTimeMillis()
            var edits =
                App.context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                    .edit();
            edits.putLong("update-time", x)
            edits.commit()
        } catch (e: Exception) {
        }
    }

    /**
     * Replaces any current snackbar with a persistent one that carries a retry action, then hides
     * the loader. Its duration of -2 also makes proceedWhenDataReady hold while it is visible.
     */
    fun showErrorRetry(message: String) {
        try {
            if ((activity as BaseActivity).snackbarManager != null) (activity as BaseActivity).snackbarManager!!.dismiss()
        } catch (e: Exception) {
        }
        (activity as BaseActivity).snackbarManager = SnackbarManager.make(parentFragmentManager)
        (activity as BaseActivity).snackbarManager?.setAction(
            getString(R.string.snackbarRetryButton)
        ) {
            // Server offline reloads the main screen. Otherwise loading restarts in place, in the
            // same restartLoading-then-loadData order as the other entry points.
            if (offlineType == OFFLINE_TYPE_SERVER) refreshMain() else {
                dotsLoaded = false
                restartLoading()
                loadData()
            }
        }

        (activity as BaseActivity).snackbarManager?.duration = -2
        (activity as BaseActivity).snackbarManager?.setMessage(message)

        Logging.logger.log("SNACKBAR", "SHOW SPLASH2")

        (activity as BaseActivity).snackbarManager?.show()

        lifecycleScope.launch {
            dotsFront.visibility = View.INVISIBLE
            dotsBack.visibility = View.INVISIBLE
        }
    }

    /**
     * Resets the splash state before a new loadData call: it starts the registration check,
     * refreshes the migration state, drops the mifare setting and marks App.isReady.
     */
    fun restartLoading() {
        splashViewModel.viewModelScope.launch {
            // The registration check runs asynchronously, while updateMigrationState is called
            // right after it without waiting.
            CheckRegistrationCoroutine(splashViewModel).checkRegistration()
        }
        splashViewModel.updateMigrationState()
        try {
            val sPref = App.context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            val editor = sPref.edit()
            editor.remove("mifare")

            editor.commit()
        } catch (e: Exception) {
        }
        try {
            App.isReady = true
        } catch (e: Exception) {
        }
        var internetAvailable = false

        try {
            val connectivityManager =
                App.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            internetAvailable =
                capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED
                )
        } catch (e: Exception) {
            Logging.logger.log("INTERNET CHECK", "EXCEPTION")
        }

        // The caller runs loadData after this returns, which reaches the offline or error path
        // without internet. With internet, loading goes on through the view model observers.
        if (!internetAvailable) {
            Logging.logger.log("SPLASH_PROBLEM", "RESTART OFFLINE")
        }
    }

    /**
     * Refreshes every shared view model when the migration state is false and at least one of
     * these holds: notAuthorized is false, App.isFlagB is clear, or debugFlag is false. Null
     * states fail their "== false" checks.
     */
    fun updateData() {
        Logging.logger.log("PERMISSIONS", "UPDATE DATA")

        if (splashViewModel.migrationReady.getValue() == false &&
            (splashViewModel.notAuthorized.getValue() == false || !App.isFlagB || splashViewModel.debugFlag.getValue() == false)
        ) {
            // LOAD DATA
            Logging.logger.log("PERMISSIONS", "UPDATE DATA STARTED")

            // Cleared before the update calls and set again after them, so proceedWhenDataReady
            // cannot go ahead in the middle of this sequence.
            dataLoading = false

            regionMapViewModel.update()
            profileViewModel.update()
            faqViewModel.update()
            newsViewModel.update()
            infoViewModel.update()
            bannersViewModel.updateBannersList()
            servicesViewModel.updateServicesList()

            dataLoading = true

            // The previous call's observer is removed before adding it again, so repeated offline
            // entries do not stack extra callbacks on the same LiveData (the sign-up path's own
            // observer on it stays).
            regionLoadingObserver?.let { regionMapViewModel.loading.removeObserver(it) }
            val observer = SplashCallback(this, 14)
            regionLoadingObserver = observer
            regionMapViewModel.loading.observe(viewLifecycleOwner, observer)

            VirtualCardShortcutHelper.checkShortcuts()

            // Cards and shortcuts are preloaded only for a signed-in user with the hasNfcMode2
            // feature flag. The activity has to be a NewMainActivity at that point.
            if (SessionStore.SessionManager.hasUserId()) {
                if (FeatureFlags.hasNfcMode2()) {
                    virtualCardViewModel.preloadCards()
                    virtualCardViewModel.initShortcuts()
                    (requireActivity() as NewMainActivity).updatePresentCardProfiles()
                }
            }
        }
    }

    /**
     * Scoped to this fragment, so its state is created again with a new fragment instance.
     */
    val splashViewModel : SplashFragmentViewModel by viewModels()

    /**
     * The activity-scoped view models are shared with the activity and other fragments, so their
     * loading states and data outlive this splash fragment.
     */
    val regionMapViewModel : RegionMapViewModel by activityViewModels()
    private val faqViewModel : FaqViewModel by activityViewModels()
    private val newsViewModel : NewsViewModel by activityViewModels()
    private val infoViewModel : InfoViewModel by activityViewModels()
    private val profileViewModel : ProfileViewModel by activityViewModels()
    private val bannersViewModel : BannersViewModel by activityViewModels()
    private val servicesViewModel : ServicesViewModel by activityViewModels()
    private val locationViewModel : LocationViewModel by activityViewModels()
    private val virtualCardViewModel : VirtualCardViewModel by activityViewModels()
}
