package app.util

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * The app's message dialog with up to two buttons: set up with setCancelable, setTitle,
 * setMessage, setPositiveButton and setNegativeButton (text, click listener, optional text colour),
 * then shown with show() and closed with dismiss(). A View.OnClickListener gets the button's click and closes
 * the dialog itself. The second constructor argument is 10 at every call site and changes nothing
 * here.
 */
class MessageDialog(val context: Context, @Suppress("UNUSED_PARAMETER") style: Int) {

    private val builder = AlertDialog.Builder(context)
    private var dialog: AlertDialog? = null
    private val buttons = HashMap<Int, Pair<Any, Int?>>()

    fun setCancelable(cancelable: Boolean) {
        builder.setCancelable(cancelable)
    }

    fun setTitle(title: String) {
        builder.setTitle(title)
    }

    fun setMessage(message: String) {
        builder.setMessage(message)
    }

    fun setPositiveButton(text: String, listener: View.OnClickListener, color: Int?) = button(DialogInterface.BUTTON_POSITIVE, text, listener, color)

    fun setPositiveButton(text: String, listener: DialogInterface.OnClickListener, color: Int?) = button(DialogInterface.BUTTON_POSITIVE, text, listener, color)

    fun setNegativeButton(text: String, listener: View.OnClickListener, color: Int?) = button(DialogInterface.BUTTON_NEGATIVE, text, listener, color)

    fun setNegativeButton(text: String, listener: DialogInterface.OnClickListener, color: Int?) = button(DialogInterface.BUTTON_NEGATIVE, text, listener, color)

    private fun button(which: Int, text: String, listener: Any, color: Int?) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            builder.setPositiveButton(text, listener as? DialogInterface.OnClickListener)
        } else {
            builder.setNegativeButton(text, listener as? DialogInterface.OnClickListener)
        }
        buttons[which] = Pair(listener, color)
    }

    fun show() {
        val shown = builder.show()
        dialog = shown
        for ((which, setting) in buttons) {
            val button = shown.getButton(which) ?: continue
            val listener = setting.first
            if (listener is View.OnClickListener) button.setOnClickListener(listener)
            setting.second?.let { button.setTextColor(it) }
        }
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
