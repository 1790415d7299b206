/*
 * Runs a signup flow that shows one child step at a time in R.id.content, with a loading overlay
 * above it. Each step method builds a new child fragment, keeps it in a field, replaces the
 * container with a custom animation and sets the activity's home-as-up flag. onBackPressed picks
 * the previous step by checking which stored child is visible. SessionStore flags (first launch,
 * account, user id, city) and the region list in an activity-scoped RegionMapViewModel decide
 * which screen comes next. handleError turns connectivity state and API status codes into
 * snackbars, session resets or crypto cache clearing.
 */
package app.ui2

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.error.APIException
import app.prefs.CryptoUtils
import app.prefs.FeatureFlags
import app.prefs.Logging
import app.prefs.SessionStore
import app.ui.PasscodeFragment
import app.ui.SignupConfirmFragment
import app.ui.SignupCityFragment
import app.ui.SignupEmailFragment
import app.ui.SignupProfileFragment
import app.ui.SignupRegionFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.activity.LocationViewModel
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SignupFragmentViewModel
import ru.cyvezo.transport.fragment.BannersViewModel
import ru.cyvezo.transport.fragment.FaqViewModel
import ru.cyvezo.transport.fragment.InfoViewModel
import ru.cyvezo.transport.fragment.NewsViewModel
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.ps55.omka.R

/**
 * When deeplinkMode is true, onCreateView skips the region and e-mail steps and goes straight to
 * goToSecureFragment instead of observing the region map loading state.
 */
class SignupFragment(val deeplinkMode:Boolean = false) : Hilt_SignupFragment() {
    /**
     * Assigned in onCreateView; showLoading and hideLoading touch it, so running them before the
     * view is inflated throws for an uninitialized lateinit property.
     */
    lateinit var loadView: View
    private val signupViewModel: SignupFragmentViewModel by viewModels()
    /**
     * onBackPressed reads these step references through isVisible to work out the current step;
     * each open method overwrites its field with a fresh instance.
     */
    var cityFragment: SignupRegionFragment? = null
    var menuFragment: SignupCityFragment? = null
    var profileFragment: SignupProfileFragment? = null
    var secureFragment: PasscodeFragment? = null
    var servicesFragment: SignupConfirmFragment? = null
    var mailFragment: SignupEmailFragment? = null
    /**
     * These are activity-scoped, so they are shared with the host activity and its other fragments
     * and outlive this fragment.
     */
    val regionMapViewModel: RegionMapViewModel by activityViewModels()
    val infoViewModel: InfoViewModel by activityViewModels()
    val faqViewModel: FaqViewModel by activityViewModels()
    val newsViewModel: NewsViewModel by activityViewModels()
    val bannersViewModel: BannersViewModel by activityViewModels()
    val servicesViewModel: ServicesViewModel by activityViewModels()
    val locationViewModel: LocationViewModel by activityViewModels()
    val virtualCardViewModel: VirtualCardViewModel by activityViewModels()
    /**
     * True while the overlay is shown; onBackPressed ignores back presses while it is set.
     */
    var isLoading: Boolean = false
    var initialized: Boolean = false
    init {
        initialized = true
    }

    companion object {
        private const val deeplink = "signup"
        const val defaultIndex: Int = 0
    }

    /**
     * reverse chooses the animation pair: forward (false) slides the new screen in from the left
     * with no exit animation, while backward (true) has no enter animation and uses the
     * slide-in-right animation on exit.
     */
    fun openMailFragment(reverse: Boolean) {
        infoViewModel.update()
        mailFragment = SignupEmailFragment()
        childFragmentManager.run {
            beginTransaction().run {
                setCustomAnimations(
                    if (!reverse) R.anim.fragment_transition_slide_in_left else R.anim.fragment_transition_without_anim,
                    if (reverse) R.anim.fragment_transition_slide_in_right else R.anim.fragment_transition_without_anim
                )
                replace(R.id.content, mailFragment!!, "mail_fragment")
                commit()
                (activity as NewMainActivity).setHomeAsUpEnabled(SessionStore.firstLaunch)
                try {
                    // A stored city of zero or less counts as none chosen, which starts location
                    // updates; an exception from this check is swallowed so the screen still
                    // opens.
                    if (SessionStore.getCity() <= 0) {
                        locationViewModel.startLocationUpdates()
                    }
                } catch (e: Exception) {

                }
            }
        }
    }

    fun goToCityFragment() = CityLambda(this).run()

    /**
     * Observes with the view lifecycle, so it must run after the view exists, because
     * viewLifecycleOwner throws otherwise; the observation ends when the view is destroyed.
     */
    fun observeVirtualCard() {
        virtualCardViewModel.cardsUpdating.observe(viewLifecycleOwner, StateObserver(0, this))
    }

    /**
     * When the profile feature flag is off, the profile screen is skipped and the flow goes
     * straight on to goToSecureFragment.
     */
    fun openProfileFragment() {
        if (FeatureFlags.isProfileEnabled()) {
            profileFragment = SignupProfileFragment()
            childFragmentManager.run {
                beginTransaction().run {
                    setCustomAnimations(
                        R.anim.fragment_transition_slide_in_left,
                        R.anim.fragment_transition_without_anim
                    )
                    replace(R.id.content, profileFragment!!, "profile_fragment")
                    commit()
                    (activity as NewMainActivity).setHomeAsUpEnabled(false)
                }
            }

        } else {
            goToSecureFragment()
        }
    }


    /**
     * Runs inside lifecycleScope. A null region list counts as empty. Example: on first launch
     * with 3 regions the region picker opens; with 1 region, an unregistered user goes to
     * refreshMapAndLocation; without first launch, the e-mail step opens.
     */
    fun goToRegionFragment(reverse: Boolean) {
        lifecycleScope.launch {
            if (SessionStore.firstLaunch && (regionMapViewModel.regions.value ?: emptyList()).size > 1) {
                val defaultTab = defaultIndex
                cityFragment = SignupRegionFragment()
                childFragmentManager.run {
                    beginTransaction().run {
                        setCustomAnimations(
                            if (!reverse) R.anim.fragment_transition_slide_in_left else R.anim.fragment_transition_without_anim,
                            if (reverse) R.anim.fragment_transition_slide_in_right else R.anim.fragment_transition_without_anim
                        )
                        replace(R.id.content, cityFragment!!, "city_fragment")
                        commit()
                        (activity as NewMainActivity).setHomeAsUpEnabled(false)
                    }
                }
            } else {
                if (SessionStore.firstLaunch && SessionStore.isUnregistered(false)) {
                    refreshMapAndLocation()
                } else {
                    openMailFragment(false)
                }

            }
        }
    }

    fun goToSecureFragment() {
        // A user who already has an account skips the passcode screen and only starts observing
        // the virtual card state.
        if (SessionStore.hasAnyAccount()) {
            observeVirtualCard()
        } else {
            secureFragment = PasscodeFragment()
            childFragmentManager.run {
                beginTransaction().run {
                    setCustomAnimations(
                        R.anim.fragment_transition_slide_in_left,
                        R.anim.fragment_transition_without_anim
                    )
                    replace(R.id.content, secureFragment!!, "secure_fragment")
                    commit()
                    (activity as NewMainActivity).setHomeAsUpEnabled(false)
                }
            }
        }
    }

    /**
     * Clears the flag and the overlay, then restores the action bar's up button from the
     * activity's homeAsUpEnabled. Failures are swallowed, including requireActivity throwing when
     * the fragment is detached or the host is not a NewMainActivity.
     */
    fun hideLoading() {
        lifecycleScope.launch {
            isLoading = false
            loadView.visibility = View.GONE
            try {
                if ((requireActivity() as NewMainActivity).supportActionBar != null) {
                    (requireActivity() as NewMainActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(
                        (requireActivity() as NewMainActivity).homeAsUpEnabled
                    )
                }
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Only shows the overlay; the up button is left alone here, and hideLoading restores it from
     * the activity's stored flag.
     */
    fun showLoading() {
        lifecycleScope.launch {
            isLoading = true
            loadView.visibility = View.VISIBLE
        }
    }

    /**
     * Logs the press, hides the keyboard, then goes back one step. E-mail goes to regions on a
     * first launch with several regions. The services step goes to e-mail. Menu, profile or
     * passcode observe the card for a known user id, go to regions when several exist, or else
     * call finishAffinity.
     */
    fun onBackPressed() {
        Logging.logger.log("Signup", "OnBack", false)
        lifecycleScope.launch {
            try {
                val imm =
                    requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                var view = requireActivity().currentFocus
                // currentFocus may be null and its null token is passed on as is; any failure here
                // is ignored so the navigation below still runs.
                imm.hideSoftInputFromWindow(view?.windowToken, 0)
            } catch (e: Exception) {

            }

            if (!isLoading) {
                if (mailFragment?.isVisible == true && SessionStore.firstLaunch && (regionMapViewModel.regions.value
                        ?: emptyList()).size > 1) {
                    goToRegionFragment(true)
                } else if (servicesFragment?.isVisible == true) {
                    openMailFragment(true)
                } else if (menuFragment?.isVisible == true || profileFragment?.isVisible == true || secureFragment?.isVisible == true) {
                    if (SessionStore.hasUserId()) {
                        observeVirtualCard()
                    } else if ((regionMapViewModel.regions.value ?: emptyList()).size > 1) {
                        goToRegionFragment(true)
                    } else {
                        requireActivity().finishAffinity()
                    }

                } else {
                    if (SessionStore.isUnregistered() && !SessionStore.firstLaunch) {
                        observeVirtualCard()
                    } else {
                        requireActivity().finishAffinity()
                    }
                }
            }

        }
    }


    /**
     * Hides the overlay first. A missing or unvalidated network (it needs both the INTERNET and
     * VALIDATED capabilities) shows the connection message whatever the exception. Only then are
     * APIException codes mapped, and any other exception type gets the generic message.
     */
    fun handleError(e: Exception) {
        hideLoading()
        var isConnected = false
        try {
            val cm =
                App.appState.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
            isConnected = capabilities != null && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
            ) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (e: Exception) {
            // Any failure during the connectivity check is treated as offline, so the connection
            // message is shown.
            Logging.logger.log("INTERNET CHECK", "EXCEPTION", false)
            isConnected = false
        }
        if (!isConnected) {
            showError(getString(R.string.snackbarErrorConnection))
        } else if (e is APIException) {
            when {
                // Code 2 uses the activity's own error snackbar instead of a message chosen here.
                e.statusCode == 2 -> {
                    (activity as BaseActivity).showErrorSnackbar()
                }

                e.statusCode == 3 -> {
                    showError(getString(R.string.snackbarError003))
                }

                // Codes 4 and 5 both clear the stored session and reopen the splash screen.
                e.statusCode == 4 -> {
                    SessionStore.run {
                        clearSession()
                        NewMainActivity.showSplash(activity as NewMainActivity, false)
                    }
                }

                e.statusCode == 5 -> {
                    SessionStore.run {
                        clearSession()
                        NewMainActivity.showSplash(activity as NewMainActivity, false)
                    }
                }

                e.statusCode == 7 -> {
                    showError(getString(R.string.snackbarError007))
                }

                // Besides the message, code 8 drops CryptoUtils' cached secret key and cached
                // value.
                e.statusCode == 8 -> {
                    showError(getString(R.string.snackbarError008))
                    CryptoUtils.secretKey = null
                    CryptoUtils.cachedValue = null
                }

                // Codes 100..199 carry a wait in minutes, statusCode - 100. For example, 115 shows
                // the current time plus 15 minutes in the 1XX message, formatted as day.month.year
                // hours:minutes. This branch is reached only when the device reports a validated
                // internet connection.
                e.statusCode in 100..199 -> {
                    (activity as BaseActivity).showSnackbar(
                        0,
                        String.format(
                            getString(R.string.snackbarError1XX), SimpleDateFormat("dd.MM.yyyy HH:mm").format(
                                Calendar.getInstance().run {
                                    add(Calendar.MINUTE, e.statusCode - 100)
                                    return@run time
                                }
                            )
                        )
                    )
                }

                e.statusCode == 500 -> {
                    showError(getString(R.string.snackbarError500))
                }

                e.statusCode == 503 -> {
                    showError(getString(R.string.snackbarError503))
                }

                // Code -2 reuses the connection message even though the device reported a
                // validated network.
                e.statusCode == -2 -> {
                    showError(getString(R.string.snackbarErrorConnection))
                }

                else -> {
                    showError(getString(R.string.snackbarErrorException))
                }
            }
        } else {
            showError(getString(R.string.snackbarErrorException))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val root = inflater.inflate(R.layout.activity_signup, container, false)
        loadView = root.findViewById(R.id.loadView)
        val content = root.findViewById<View>(R.id.root)

        // Deeplink mode stops location updates and jumps to the passcode or virtual card step.
        // Normal mode hands control to StateObserver(1, this) on the region map loading state,
        // tied to the view lifecycle.
        if (deeplinkMode) {
            locationViewModel.stopLocationUpdates()
            goToSecureFragment()
        } else {
            regionMapViewModel.loading.observe(viewLifecycleOwner, StateObserver(1, this))
        }
        // Lets this fragment receive toolbar item selections, so the home item reaches
        // onOptionsItemSelected.
        setHasOptionsMenu(true)
        return root
    }


    /**
     * The home (up) item runs the same logic as the back button. The superclass result is returned
     * unchanged, so this method does not itself mark the event as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result = super.onOptionsItemSelected(item)
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return result
    }

    /**
     * Turns off home-as-up and location updates and shows the overlay. A current location fix is
     * passed to selectMap only on first launch or for account holders; with no fix, no map is
     * selected and the flow still moves on.
     */
    fun refreshMapAndLocation() {
        (activity as NewMainActivity).setHomeAsUpEnabled(false)
        locationViewModel.stopLocationUpdates()
        showLoading()
        if (locationViewModel.location.value != null) {
            if (SessionStore.firstLaunch || SessionStore.hasAnyAccount()) {
                regionMapViewModel.selectMap(locationViewModel.location.value!!)

            }
        }
        showLoading()
        // The next step opens in a coroutine, after the loading overlay has been posted: a confirmed
        // account goes on to the city step, anyone else to the e-mail screen.
        lifecycleScope.launch {
            if (SessionStore.hasUserId()) goToCityFragment() else openMailFragment(false)
        }

    }

    /**
     * Every message goes through the activity's showSnackbar with 0 as its first argument, so the
     * host must be a BaseActivity.
     */
    fun showError(message: String) {
        (activity as BaseActivity).showSnackbar(0, message)
    }

}
