/*
 * Provides a base for activities: it pins the font scale on the attached context and offers
 * helpers that show or hide a snackbar through one process-wide SnackbarManager. The three show
 * methods follow the same order. Each dismisses the current snackbar and clears the message,
 * action text, listener and pending handler callbacks held statically on SnackbarManager. It then
 * points SnackbarManager at this activity's fragment manager, creates the single instance if
 * needed, and sets duration, text and action before calling show. Because that state is static,
 * whichever activity showed a snackbar last owns it.
 */
package ru.cyvezo.transport.activity

import android.content.Context
import android.content.res.Configuration
import android.view.ViewGroup
import app.util.AppHelpers
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.snackbar.Snackbar
import app.prefs.Logging as Logger
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import snackbar.SnackbarManager
import ui.SnackbarActionListener

open class BaseActivity : AppCompatActivity() {

    /**
     * This points at the shared SnackbarManager.instance after any show call. It is null until
     * then, which makes hideSnackbar do nothing.
     */
    var snackbarManager: SnackbarManager? = null
    /**
     * Subclasses set this; here it is read only by rootViewHeight.
     */
    var rootView: ViewGroup? = null

    /**
     * Final, so subclasses cannot skip the scaling. The localized context is attached first, then
     * a copy of its configuration with fontScale forced to 1.0 is applied, so text ignores the
     * user's system font size. applyOverrideConfiguration must run before the activity's resources
     * are first used, which is why it sits here.
     */
    final override fun attachBaseContext(newBase: Context) {
        val ca = AppHelpers.localizedContext(newBase)
        super.attachBaseContext(ca)
        val resources = ca.resources
        val configuration = Configuration(resources?.configuration)
        configuration.fontScale = 1.0f
        applyOverrideConfiguration(configuration)
    }

    fun showErrorSnackbar() {
        try {
            snackbarManager?.dismiss()
        } catch (ignored: Exception) {

        }
        val currentFragmentManager = supportFragmentManager
        // Clearing the shared fields first keeps text or an action from an earlier snackbar from
        // leaking into this one.
        SnackbarManager.message = ""
        SnackbarManager.actionText = ""
        SnackbarManager.actionListener = null

        try {
            // This drops everything still queued on the shared handler, so a delayed callback from
            // the previous snackbar cannot act on this one.
            SnackbarManager.handler?.removeCallbacksAndMessages(null)
        } catch (ignored: Exception) {
        }
        SnackbarManager.fragmentManager = currentFragmentManager
        if (SnackbarManager.instance == null) {
            SnackbarManager.instance = SnackbarManager()
        }
        snackbarManager = SnackbarManager.instance
        // With an indefinite duration, hideSnackbar will not dismiss this snackbar. It stays until
        // another show call replaces it.
        snackbarManager!!.duration = Snackbar.LENGTH_INDEFINITE
        val message = getString(R.string.snackbarError002)
        SnackbarManager.message = message
        if (snackbarManager != null) {
            val button = getString(R.string.snackbarError002Button)
            // This uses action kind 0 (DEFAULT_SNACKBAR_KIND); the Play Services variant passes 1
            // instead.
            SnackbarManager.actionListener = SnackbarActionListener(
                this,
                DEFAULT_SNACKBAR_KIND
            )
            SnackbarManager.actionText = button
        }
        Logger.log("SNACKBAR", "SHOW BASE2", false)
        snackbarManager!!.show()
    }

    fun hideSnackbar() {
        // Indefinite snackbars, such as the error one, are left on screen; only timed ones are
        // dismissed here.
        if (snackbarManager != null && snackbarManager!!.duration == Snackbar.LENGTH_INDEFINITE) {
            return
        }
        if (snackbarManager != null) {
            snackbarManager!!.dismiss()
        }
    }

    /**
     * Returns 0 when rootView is null, and also before layout, while the view's height is still 0.
     */
    val rootViewHeight: Int
        get() {
            var height = 0
            try {
                height = rootView!!.height
            } catch (ignored: Exception) {
            }

            return height
        }

    fun showSnackbar(duration: Int, message: String) {
        try {
            snackbarManager?.dismiss()
        } catch (ignored: Exception) {

        }
        val currentFragmentManager = supportFragmentManager
        SnackbarManager.message = ""
        SnackbarManager.actionText = ""
        SnackbarManager.actionListener = null

        try {
            SnackbarManager.handler?.removeCallbacksAndMessages(null)
        } catch (ignored: Exception) {
        }
        SnackbarManager.fragmentManager = currentFragmentManager
        if (SnackbarManager.instance == null) {
            SnackbarManager.instance = SnackbarManager()
        }
        snackbarManager = SnackbarManager.instance
        // Whatever duration the caller passes decides whether hideSnackbar can later dismiss it;
        // Snackbar.LENGTH_INDEFINITE makes it stick.
        snackbarManager!!.duration = duration
        SnackbarManager.message = message
        Logger.log("SNACKBAR", "SHOW BASE1", false)
        snackbarManager!!.show()
    }

    fun showPlayServicesSnackbar() {
        try {
            snackbarManager?.dismiss()
        } catch (ignored: Exception) {

        }
        val currentFragmentManager = supportFragmentManager
        SnackbarManager.message = ""
        SnackbarManager.actionText = ""
        SnackbarManager.actionListener = null
        try {
            SnackbarManager.handler?.removeCallbacksAndMessages(null)
        } catch (ignored: Exception) {
        }
        SnackbarManager.fragmentManager = currentFragmentManager
        if (SnackbarManager.instance == null) {
            SnackbarManager.instance =
                SnackbarManager()
        }
        snackbarManager = SnackbarManager.instance
        val button = getString(R.string.snackbarError002Button)
        SnackbarManager.actionListener = SnackbarActionListener(this, 1)
        SnackbarManager.actionText = button
        if (snackbarManager != null) {
            // The duration here is 10000 rather than indefinite, so hideSnackbar may dismiss this
            // one.
            snackbarManager!!.duration = 10000
        }
        if (snackbarManager != null) {
            val message = getString(R.string.snackbarPlayServices)
            SnackbarManager.message = message
        }
        Logger.log("SNACKBAR", "SHOW BASE3", false)
        snackbarManager!!.show()
    }

    companion object {

        const val DEFAULT_SNACKBAR_KIND = 0

        /**
         * This is computed on every read. It is true only when Play Services reports SUCCESS for
         * the minimum version passed; any other result, such as missing or outdated, gives false.
         */
        val isGooglePlayAvailable: Boolean
            get() {
                return GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(
                        App.appContext(),
                        16000000
                    ) == ConnectionResult.SUCCESS
            }
    }
}
