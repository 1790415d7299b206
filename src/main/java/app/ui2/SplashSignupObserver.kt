/*
 * Drives the splash screen's sign-up decision from two Boolean LiveData values. Variant 0 answers
 * notAuthorized once. When sign-up is needed it starts unregisteredSupportCheck and registers a
 * variant 1 observer on trueFlag; otherwise it picks offline or online mode. Variant 1 waits for a
 * false value and removes itself. It then makes the same offline-or-online choice for an
 * unregistered user past first launch; for anyone else it starts region map loading, watched by
 * SplashCallback 17. Offline mode is chosen only when the network lacks validated internet, this
 * is not the first launch, and the session is unregistered or has a user id.
 */
package app.ui2

import android.net.ConnectivityManager
import android.content.Context
import android.net.NetworkCapabilities
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import app.coroutines.CoroutineUtils
import app.prefs.Logging
import app.prefs.SessionStore
import ru.cyvezo.transport.App

// variant selects which observer this instance serves
internal class SplashSignupObserver(
    private val fragment: SplashFragment,
    private val viewLifecycleOwner: LifecycleOwner,
    private val variant: Int,
) : Observer<Boolean> {
    override fun onChanged(requireSignup: Boolean) {
        when (variant) {
            0 -> {
                // Every load (observeSplashState) registers a new one: answering once keeps a reload (Retry)
                // from going online, and logging in, once more for each earlier load.
                fragment.splashViewModel.notAuthorized.removeObserver(this)
                val noValue = SplashFragment.NO_OFFLINE_TYPE
                if (requireSignup) {
                    Logging.logger.log("SPLASH_PROBLEM", "SIGNUP REQUARE", false)
                    val splashViewModel = fragment.splashViewModel
                    CoroutineUtils.launch(
                        splashViewModel.viewModelScope,
                        { splashViewModel.unregisteredSupportCheck(this) }
                    )
                    // This observer is tied to viewLifecycleOwner, so it is dropped when the
                    // splash view is destroyed, even if no false value has arrived.
                    fragment.splashViewModel.trueFlag.observe(
                        viewLifecycleOwner,
                        SplashSignupObserver(fragment, viewLifecycleOwner, 1)
                    )
                } else {
                    Logging.logger.log("SPLASH_PROBLEM", "SIGNUP not requared", false)
                    // Every path through the try assigns networkAvailable, so the initial true
                    // never decides the outcome.
                    var networkAvailable = true
                    try {
                        val connectivityManager =
                            App.state.context
                                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val network = connectivityManager.activeNetwork
                        val capabilities = connectivityManager.getNetworkCapabilities(network)
                        // Example: a network with INTERNET but not VALIDATED gives false, and so
                        // does having no active network, whose capabilities are null.
                        networkAvailable =
                            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                            } else {
                                false
                            }
                    } catch (ignored: Exception) {
                        Logging.logger.log("INTERNET CHECK", "EXCEPTION", false)
                        networkAvailable = false
                    }
                    // Example: a first launch without network still goes to onlineMode, and so
                    // does a session that is neither unregistered nor has a user id.
                    if (!networkAvailable) {
                        if (!SessionStore.firstLaunch) {
                            if (SessionStore.session.isUnregistered(false) ||
                                SessionStore.session.hasUserId()
                            ) {
                                // offlineType is set before offlineMode is called, and the return
                                // skips onlineMode.
                                fragment.offlineType = 0
                                fragment.offlineMode()
                                return
                            }
                        }
                    }
                    fragment.onlineMode()
                }
            }
            else -> {
                val noValue = SplashFragment.NO_OFFLINE_TYPE
                // A true value is ignored and the observer stays registered, so only a false value
                // moves the splash on.
                if (!requireSignup) {
                    // The outcome has come: this observer is done, so a later load's own observer
                    // is the only one left.
                    fragment.splashViewModel.trueFlag.removeObserver(this)
                    if (SessionStore.SessionManager.isUnregistered() &&
                        !SessionStore.firstLaunch
                    ) {
                        // Uses the same connectivity test and offline rule as variant 0.
                        var networkAvailable = true
                        try {
                            val connectivityManager =
                                App.state.context
                                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val network = connectivityManager.activeNetwork
                            val capabilities = connectivityManager.getNetworkCapabilities(network)
                            networkAvailable =
                                if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                                } else {
                                    false
                                }
                        } catch (ignored: Exception) {
                            Logging.logger.log("INTERNET CHECK", "EXCEPTION", false)
                            networkAvailable = false
                        }
                        if (!networkAvailable) {
                            if (!SessionStore.firstLaunch) {
                                if (SessionStore.session.isUnregistered(false) ||
                                    SessionStore.session.hasUserId()
                                ) {
                                    fragment.offlineType = 0
                                    fragment.offlineMode()
                                    return
                                }
                            }
                        }
                        fragment.onlineMode()
                    } else {
                        // dataLoading is cleared before the region map update starts;
                        // SplashCallback 17 then receives the loading values.
                        fragment.dataLoading = false
                        // Sign-up is reached online only (loadData's internet branch): its region, cities and maps load online.
                        App.isFlagB = true
                        fragment.regionMapViewModel.update()
                        fragment.regionMapViewModel.loading.observe(
                            viewLifecycleOwner,
                            SplashCallback(fragment, 17)
                        )
                    }
                } else {
                    return
                }
            }
        }
    }
}
