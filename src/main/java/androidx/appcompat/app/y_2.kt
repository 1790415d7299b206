package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface
import android.view.View

/**
 * The app's message dialog with up to two buttons: set up with d (cancelable), h (title),
 * e (message), g and f (positive and negative: text, click listener, optional text colour), then
 * shown with i() and closed with b(). A View.OnClickListener gets the button's click and closes
 * the dialog itself. The second constructor argument is 10 at every call site and changes nothing
 * here.
 */
class y_2(val context: Context, @Suppress("UNUSED_PARAMETER") style: Int) {

    private val builder = AlertDialog.Builder(context)
    private var dialog: AlertDialog? = null
    private val buttons = HashMap<Int, Pair<Any, Int?>>()

    fun d(cancelable: Boolean) {
        builder.setCancelable(cancelable)
    }

    fun h(title: String) {
        builder.setTitle(title)
    }

    fun e(message: String) {
        builder.setMessage(message)
    }

    fun g(text: String, listener: View.OnClickListener, color: Int?) = button(DialogInterface.BUTTON_POSITIVE, text, listener, color)

    fun g(text: String, listener: DialogInterface.OnClickListener, color: Int?) = button(DialogInterface.BUTTON_POSITIVE, text, listener, color)

    fun f(text: String, listener: View.OnClickListener, color: Int?) = button(DialogInterface.BUTTON_NEGATIVE, text, listener, color)

    fun f(text: String, listener: DialogInterface.OnClickListener, color: Int?) = button(DialogInterface.BUTTON_NEGATIVE, text, listener, color)

    private fun button(which: Int, text: String, listener: Any, color: Int?) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            builder.setPositiveButton(text, listener as? DialogInterface.OnClickListener)
        } else {
            builder.setNegativeButton(text, listener as? DialogInterface.OnClickListener)
        }
        buttons[which] = Pair(listener, color)
    }

    fun i() {
        val shown = builder.show()
        dialog = shown
        for ((which, setting) in buttons) {
            val button = shown.getButton(which) ?: continue
            val listener = setting.first
            if (listener is View.OnClickListener) button.setOnClickListener(listener)
            setting.second?.let { button.setTextColor(it) }
        }
    }

    fun b() {
        dialog?.dismiss()
    }
}
