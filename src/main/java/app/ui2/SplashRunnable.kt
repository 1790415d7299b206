/*
 * Runs one step of the splash flow, chosen by kind. Kinds 0 and 1 block the calling thread and
 * poll once a second for a validated internet connection until one appears or the fragment pauses.
 * They then dismiss the snackbar and call loadData, and kind 1 also clears connectionErrorShown.
 * Kind 2 hands off to processLaunchIntent, kinds 3 and 4 restart loading on first run, and any
 * other kind opens signup.
 */
package app.ui2

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.prefs.Logging
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.activity.NewMainActivity

class SplashRunnable(
    private val fragment: SplashFragment,
    private val kind: Int
) : Runnable {

    private companion object {
        const val TRACKING_ERROR = 0
        const val UPDATING_ERROR = 1
    }

    override fun run() {
        when (kind) {
            TRACKING_ERROR -> {
                // paused is re-read on each pass, so pausing the fragment ends the wait within
                // about a second without loading data.
                while (!fragment.paused) {
                    val networkExists = try {
                        val cm = App.AppState.getContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE
                        ) as ConnectivityManager
                        val network = cm.activeNetwork
                        val networkCapabilities = cm.getNetworkCapabilities(network)
                        // A network counts only with both INTERNET and VALIDATED capabilities. For
                        // example, a network that is connected but not yet validated keeps the
                        // loop waiting. No active network gives null capabilities and false.
                        if (networkCapabilities != null) {
                            networkCapabilities.hasCapability(
                                NetworkCapabilities.NET_CAPABILITY_INTERNET
                            ) && networkCapabilities.hasCapability(
                                NetworkCapabilities.NET_CAPABILITY_VALIDATED
                            )
                        } else {
                            false
                        }
                    } catch (ex: Exception) {
                        // Any error during the check is logged and counted as no network, so
                        // polling goes on.
                        Logging.log("INTERNET CHECK", "EXCEPTION", false)
                        false
                    }
                    if (networkExists) {
                        try {
                            (fragment.activity as BaseActivity).snackbarManager?.dismiss()
                        } catch (ex: Exception) {}
                        fragment.loadData()
                        // Returning after one load keeps loadData from running again in this loop.
                        return
                    } else {
                        try {
                            // An interrupt only cuts this one-second wait short; the loop
                            // continues.
                            Thread.sleep(1000)
                        } catch (ex: InterruptedException) { }
                    }
                }
            }
            UPDATING_ERROR -> {
                while (!fragment.paused) {
                    val networkExists = try {
                        val cm = App.AppState.getContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE
                        ) as ConnectivityManager
                        val network = cm.activeNetwork
                        val networkCapabilities = cm.getNetworkCapabilities(network)
                        if (networkCapabilities != null) {
                            networkCapabilities.hasCapability(
                                NetworkCapabilities.NET_CAPABILITY_INTERNET
                            ) && networkCapabilities.hasCapability(
                                NetworkCapabilities.NET_CAPABILITY_VALIDATED
                            )
                        } else {
                            false
                        }
                    } catch (ex: Exception) {
                        Logging.log("INTERNET CHECK", "EXCEPTION", false)
                        false
                    }
                    if (networkExists) {
                        // Unlike kind 0, this branch also clears connectionErrorShown before
                        // reloading.
                        fragment.connectionErrorShown = false
                        try {
                            (fragment.activity as BaseActivity).snackbarManager?.dismiss()
                        } catch (ex: Exception) {}
                        fragment.loadData()
                        return
                    } else {
                        try {
                            Thread.sleep(1000)
                        } catch (ex: InterruptedException) { }
                    }
                }
            }
            2 -> {
                // The dismissal and the hand-off are tried separately, so a failed dismiss does
                // not stop processLaunchIntent.
                try {
                    (fragment.requireActivity() as BaseActivity).snackbarManager?.dismiss()
                } catch (ex: Exception) {}
                try {
                    (fragment.activity as NewMainActivity).processLaunchIntent()
                } catch (ex: Exception) {
                    Logging.log("SPLASH_SNACK_CHECK", "goToMainException", false)
                    // If the hand-off throws, it is logged and splashShown is set; nothing is
                    // retried.
                    fragment.splashShown = true
                }
            }
            3 -> {
                // Kinds 3 and 4 behave the same: only on first run do they mark the update handled
                // and restart loading; otherwise they do nothing.
                if (fragment.isFirstRun) {
                    fragment.updateHandled = true
                    fragment.restartLoading()
                    fragment.loadData()
                }
            }
            4 -> {
                if (fragment.isFirstRun) {
                    fragment.updateHandled = true
                    fragment.restartLoading()
                    fragment.loadData()
                }
            }
            else -> {
                // Every other kind, such as the 5 that SplashCallback launches, opens signup; a
                // failure is logged and sets splashShown.
                try {
                    (fragment.activity as NewMainActivity).goToSignupFragment(false)
                } catch (ex: Exception) {
                    Logging.log("SPLASH_SNACK_CHECK", "goToSignupException", false)
                    fragment.splashShown = true
                }
            }
        }
    }
}
