/*
 * Follows Play Core in-app update progress for SplashFragment, and each status test below runs
 * independently on the same state. A pending update schedules a delayed SplashRunnable. A download
 * in progress changes the subtitle. A failure or any error code restarts normal loading. A
 * finished download unregisters the listener, saves the update state and completes the update
 * while the splash is still showing. Once the fragment's updateHandled flag is set, neither the
 * failure branch nor the downloaded branch acts again.
 */
package app.ui2

import android.os.Handler
import app.prefs.Logging
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

internal class AppUpdateStateListener(
    private val handler: Handler,
    private val fragment: SplashFragment,
) : InstallStateUpdatedListener {
    override fun onStateUpdate(state: InstallState) {
        val noOfflineType = SplashFragment.NO_OFFLINE_TYPE
        Logging.logger.log("UPDATE APP", "INSTALL STATE $state", false)
        // Status 1 is InstallStatus.PENDING; the SplashRunnable built with argument 4 runs 15
        // seconds later.
        if (state.installStatus() == 1) {
            handler.postDelayed(
                SplashRunnable(fragment, 4),
                15000L
            )
        }
        if (state.installStatus() == 2) {
            if (!fragment.updateHandled) {
                fragment.isFirstRun = false
                fragment.appSubtitle.setText(fragment.getString(R.string.appUpdateProcessTitle))
            }
        }
        // Status 5 is InstallStatus.FAILED, and any error code other than 0 counts as a failure
        // whatever the status. Because updateHandled is set here first, a status 11 state that
        // carries an error skips the save and completeUpdate below.
        if (state.installStatus() == 5 || state.installErrorCode() != 0) {
            if (!fragment.updateHandled) {
                fragment.isFirstRun = false
                fragment.updateHandled = true
                fragment.restartLoading()
                fragment.loadData()
            }
        }
        if (state.installStatus() == 11) {
            fragment.isFirstRun = false
            try {
                // The listener is unregistered on every downloaded callback, even after
                // updateHandled is set; an exception here is ignored.
                fragment.appUpdateManager.unregisterListener(fragment.appUpdateListener)
            } catch (ignored: Exception) {
            }
            if (!fragment.updateHandled) {
                fragment.saveUpdateState()
                fragment.updateHandled = true
                try {
                    // If requireActivity or the cast throws, the exception is swallowed, so
                    // completeUpdate is skipped while updateHandled stays true.
                    val activity = fragment.requireActivity() as NewMainActivity
                    if (activity.isSplashVisible()) {
                        fragment.appUpdateManager.completeUpdate()
                    }
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
