package app.ui2

import android.view.View
import app.util.AppHelpers
import androidx.appcompat.app.y_2

/**
 * Dismisses the dialog on click; action 0 calls AppHelpers.recordReviewAnswer(false) before dismissing.
 */
class DialogDismissListener(
    private val dialog: y_2,
    private val actionId: Int
) : View.OnClickListener {
    /**
     * Every action id, including unknown ones, dismisses the dialog; only action 0 also calls
     * AppHelpers.recordReviewAnswer(false), and it does so before dismissing.
     */
    override fun onClick(view: View) {
        when (actionId) {
            0 -> {
                AppHelpers.recordReviewAnswer(false)
                dialog.b()
                return
            }
            1 -> {
                dialog.b()
                return
            }
            2 -> {
                dialog.b()
                return
            }
            3 -> {
                dialog.b()
                return
            }
            4 -> {
                dialog.b()
                return
            }
            5 -> {
                dialog.b()
                return
            }
            6 -> {
                dialog.b()
                return
            }
            7 -> {
                dialog.b()
                return
            }
            8 -> {
                dialog.b()
                return
            }
            9 -> {
                dialog.b()
                return
            }
            10 -> {
                dialog.b()
                return
            }
            11 -> {
                dialog.b()
                return
            }
            12 -> {
                dialog.b()
                return
            }
            else -> {
                dialog.b()
                return
            }
        }
    }
}
