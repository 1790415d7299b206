/*
 * Binds one MessageDialog and one action id at construction; onClick branches on the id, and each
 * branch returns straight after dismissing, so no code runs once the dialog has closed.
 */
package app.ui2

import android.view.View
import app.util.AppHelpers
import app.util.MessageDialog

/**
 * Dismisses the dialog on click; action 0 calls AppHelpers.recordReviewAnswer(false) before dismissing.
 */
class DialogDismissListener(
    private val dialog: MessageDialog,
    private val actionId: Int
) : View.OnClickListener {
    /**
     * Every action id, including unknown ones, dismisses the dialog; only action 0 also calls
     * AppHelpers.recordReviewAnswer(false), and it does so before dismissing.
     */
    override fun onClick(view: View) {
        when (actionId) {
            0 -> {
                // This call comes before dismiss, so the false answer is recorded while the dialog
                // is still showing.
                AppHelpers.recordReviewAnswer(false)
                dialog.dismiss()
                return
            }
            // Ids 1 through 12 and the else branch behave the same; they differ from id 0 only in
            // skipping the recording call.
            1 -> {
                dialog.dismiss()
                return
            }
            2 -> {
                dialog.dismiss()
                return
            }
            3 -> {
                dialog.dismiss()
                return
            }
            4 -> {
                dialog.dismiss()
                return
            }
            5 -> {
                dialog.dismiss()
                return
            }
            6 -> {
                dialog.dismiss()
                return
            }
            7 -> {
                dialog.dismiss()
                return
            }
            8 -> {
                dialog.dismiss()
                return
            }
            9 -> {
                dialog.dismiss()
                return
            }
            10 -> {
                dialog.dismiss()
                return
            }
            11 -> {
                dialog.dismiss()
                return
            }
            12 -> {
                dialog.dismiss()
                return
            }
            else -> {
                // Ids outside 0 to 12, such as 13 or -1, land here and still close the dialog.
                dialog.dismiss()
                return
            }
        }
    }
}
