package ui

import android.view.View
import com.google.android.gms.common.GoogleApiAvailability
import ru.cyvezo.transport.activity.BaseActivity

/**
 * Action button of the shared snackbar. Kind 0 (BaseActivity.DEFAULT_SNACKBAR_KIND) retries by
 * recreating the activity, which starts its loading again. Kind 1 asks to install or update Google
 * Play services.
 */
class SnackbarActionListener(
    private val activity: BaseActivity,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        if (kind == BaseActivity.DEFAULT_SNACKBAR_KIND) {
            activity.recreate()
        } else {
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(activity)
        }
    }
}
