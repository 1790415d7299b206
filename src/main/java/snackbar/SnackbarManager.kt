/*
 * Shows one SnackbarSheet at a time through a single shared manager whose text, action, fragment
 * manager and auto-dismiss handler live in the companion object. Callers obtain it from make,
 * which clears the previous text and action and cancels any pending auto-dismiss. They then set
 * the message, action and duration before calling show. show dismisses the current sheet, builds a
 * new one and schedules its dismissal on the main looper when the duration is positive.
 */
package snackbar

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentManager
import app.prefs.Logging

class SnackbarManager {

    var snackbar: SnackbarSheet? = null

    fun dismiss() {
        snackbar?.dismiss()
    }

    /**
     * duration belongs to the instance, so it keeps its last value across make calls, unlike
     * message and action.
     */
    var duration = 0

    fun show() {
        Logging.log("SNACKBAR", "SHOW", false)
        try {
            snackbar?.dismiss()

            // -2 keeps the sheet until dismissed, -1 and 0 pick preset lengths, other values are used as milliseconds
            val duration = when (this.duration) {
                -2 -> 0
                -1 -> 2000
                0 -> 3500
                else -> this.duration
            }

            snackbar = SnackbarSheet(
                message, duration,
                if (actionText.isNotEmpty()) actionText else null,
                actionListener
            )

            // fragmentManager must have been set by make; any exception here, a null one included,
            // is swallowed, so show then does nothing visible.
            snackbar?.show(fragmentManager!!, "DialogSnackBar")

            // For example, 5000 passes through and dismisses after five seconds, while -2 becomes
            // 0, so no timer is scheduled.
            if (duration > 0) {
                // The handler is kept in the companion so the next make can cancel this pending
                // dismissal.
                Companion.handler = Handler(Looper.getMainLooper())
                Companion.handler?.postDelayed(
                    {
                        snackbar?.dismiss()
                    },
                    duration.toLong()
                )
            }
        } catch (e: Exception) {
        }
    }

    fun setMessage(text: String) {
        message = text
    }

    fun setAction(text: String, listener: View.OnClickListener) {
        actionText = text
        actionListener = listener
    }

    companion object {

        /**
         * The shared manager, cleared of the previous text and action and bound to the given
         * fragment manager, the way the activities prepare it before show().
         */
        fun make(manager: FragmentManager): SnackbarManager {
            message = ""
            actionText = ""
            actionListener = null
            try {
                handler?.removeCallbacksAndMessages(null)
            } catch (ignored: Exception) {
            }
            fragmentManager = manager
            if (instance == null) {
                instance = SnackbarManager()
            }
            return instance!!
        }

        var handler: Handler? = null
        var fragmentManager: FragmentManager? = null
        var instance: SnackbarManager? = null
        var message = ""
        var actionText = ""
        var actionListener: View.OnClickListener? = null
    }
}
