/*
 * Displays a message with an optional action button in a dialog fragment built on BaseFragment3
 * from the snackbar_bottom_sheet layout. The button is shown and wired only when both a listener
 * and non-empty text are given, and a click runs the listener then dismisses the sheet.
 */
package snackbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui.BaseFragment3
import ru.ps55.omka.R

class SnackbarSheet(
    private val message: String,
    private val duration: Int,
    private val actionText: String?,
    val actionListener: View.OnClickListener?
) : BaseFragment3() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val sheet = inflater.inflate(R.layout.snackbar_bottom_sheet, container, false)

        val messageView = sheet.findViewById<TextView>(R.id.snackbarMessage)
        val actionButton = sheet.findViewById<TextView>(R.id.snackbarAction)
        messageView.text = message

        if (actionListener != null && !actionText.isNullOrEmpty()) {
            actionButton.text = actionText
            actionButton.setOnClickListener { view ->
                actionListener.onClick(view)
                dismiss()
            }
            actionButton.visibility = View.VISIBLE
        }

        // The sheet can be cancelled only when duration is positive, so a duration of 0 keeps it
        // until dismiss is called.
        dialog?.setOnKeyListener(BackKeyListener())
        dialog?.setCancelable(duration > 0)
        dialog?.window?.setDimAmount(if (dimmed) 0.5f else 0f)
        return sheet
    }

    private val dimmed = true
}
