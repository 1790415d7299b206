/*
 * One class serves as the push token completion listener, the LiveData observers and the Play Core
 * update success and failure listeners for SplashFragment. Each callback reads or sets fragment
 * flags such as refreshed and updateHandled. It then calls back into the fragment to continue
 * launch, report errors or reload data, or it starts SplashRunnable work. Values arrive as Any?,
 * so each branch casts to the type its kind expects.
 */
package app.ui2

import android.view.View
import app.util.AppHelpers
import androidx.lifecycle.Observer
import kotlinx.coroutines.launch
import app.error.ViewModelException
import app.prefs.Logging
import app.prefs.SessionStore
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.tasks.OnFailureListener
import com.google.android.play.core.tasks.OnSuccessListener
import ru.cyvezo.transport.activity.NewMainActivity

// kind selects which of the splash screen's callbacks this instance serves
class SplashCallback(
    private val fragment: SplashFragment,
    private val kind: Int,
) : OnSuccessListener<Any?>, Observer<Any?>, OnCompleteListener<Any?>, OnFailureListener {

    /**
     * Kinds 7 to 12 and 14 have no name and share one onChanged branch. Any other unnamed kind, 0
     * included, falls to the else branch there.
     */
    private companion object {
        const val SPLASH_PROBLEM = "SPLASH_PROBLEM"

        const val SLA_TYPE = 1
        const val PAY_TYPE = 2
        const val EXTENDED_STATE = 3
        const val UPDATE_FROM_LOGIN_REQUIRE = 4
        const val STATE_12_REQUIRE = 5
        const val INIT_APP_CONFIG = 6
    }

    /**
     * continueLaunch is reached whether or not the task succeeded, so a failed token fetch does
     * not hold the splash.
     */
    override fun onComplete(task: Task<Any?>) {
        if (task.isSuccessful) {
            val newToken = task.result as String
            Logging.log("SET_PUSH_TOKEN", newToken, false)
            SessionStore.pushToken = newToken
        }
        fragment.continueLaunch()
    }

    override fun onChanged(value: Any?) {
        when (kind) {
            SLA_TYPE -> {
                val info = value as ViewModelException?
                Logging.log(SPLASH_PROBLEM, "REGION EXCEPTION", false)
                // refreshed is set before processError, so only the first non-null error gets
                // through until the flag is cleared elsewhere; a null value is ignored.
                if (!fragment.refreshed && info != null) {
                    fragment.refreshed = true
                    fragment.processError(info.exception)
                }
            }
            PAY_TYPE -> {
                val data = value as String
                if (!SessionStore.firstLaunch) fragment.appSubtitle.text = data
            }
            EXTENDED_STATE -> {
                val startMainFragment = value as Boolean
                if (startMainFragment) {
                    fragment.connectionErrorShown = false
                    SessionStore.ctrlMagic = null
                    AppHelpers.scope(fragment).launch { SplashDotsVisibilityCoroutine(fragment).run() }
                    (fragment.activity as NewMainActivity).goToPinpadFragment(8900, true)
                }
            }
            UPDATE_FROM_LOGIN_REQUIRE -> {
                if (!(value as Boolean)) {
                    Logging.log("SPLASH", "UPDATE DATA FROM LOGIN REQUIRE", false)
                    fragment.updateData()
                }
            }
            STATE_12_REQUIRE -> {
                // Unlike SLA_TYPE, the cast here is non-null, so a null emission throws instead of
                // being skipped.
                val info = value as ViewModelException
                if (!fragment.refreshed) {
                    fragment.refreshed = true
                    fragment.processError(info.exception)
                }
            }
            INIT_APP_CONFIG -> {
                // A non-null error is logged with its stack trace and passed to processError
                // without the refreshed guard the other error kinds use.
                val info = value as ViewModelException?
                if (info != null) {
                    val exception = info.exception
                    Logging.log(SPLASH_PROBLEM, "MVIEQWMODEL EXCEPTION | ${exception.message}", false)
                    exception.printStackTrace()
                    Logging.log(SPLASH_PROBLEM, "MVIEQWMODEL EXCEPTION | ${Unit}", false)
                    fragment.processError(exception)
                }
            }
            // These kinds ignore the value and only call proceedWhenDataReady.
            7, 8, 9, 10, 11, 12, 14 -> {
                fragment.proceedWhenDataReady()
            }
            else -> {
                // On false, with a non-empty region name and no refresh yet, SplashRunnable kind 5
                // is launched; that kind falls to SplashRunnable's else branch and opens signup.
                val startMainFragment = value as Boolean
                if (!startMainFragment) {
                    val infoKey = fragment.regionMapViewModel.regionName.value
                    if (!infoKey.isNullOrEmpty() && !fragment.refreshed) {
                        AppHelpers.scope(fragment).launch { SplashRunnable(fragment, 5).run() }
                    }
                }
            }
        }
    }

    /**
     * Kind 0 handles an update that is already downloaded; every other kind passes the info to
     * handleUpdateInfo.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            0 -> {
                val info = result as AppUpdateInfo
                // 11: the update has already been downloaded
                if (info.installStatus() == 11) {
                    // Each step sits in its own try, so a failed unregister still lets the state
                    // be saved. completeUpdate is called only while the splash is visible.
                    try {
                        fragment.appUpdateManager.unregisterListener(fragment.appUpdateListener)
                    } catch (ex: Exception) { }
                    fragment.saveUpdateState()
                    fragment.updateHandled = true
                    try {
                        val act = fragment.requireActivity() as NewMainActivity
                        if (act.isSplashVisible()) fragment.appUpdateManager.completeUpdate()
                    } catch (ex: Exception) { }
                }
            }
            else -> fragment.handleUpdateInfo(result as AppUpdateInfo)
        }
    }

    /**
     * A failed update check is treated as no update: the dots come back, updateHandled is set, and
     * loading restarts.
     */
    override fun onFailure(e: Exception) {
        fragment.dotsFront.visibility = View.VISIBLE
        fragment.dotsBack.visibility = View.VISIBLE
        fragment.updateHandled = true
        fragment.restartLoading()
        fragment.loadData()
    }
}
