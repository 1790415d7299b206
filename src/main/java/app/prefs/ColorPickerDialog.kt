package app.prefs

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Keeps the fields of a bottom sheet above the soft keyboard: while the keyboard covers the lower
 * part of the window, the sheet's root gets that height as bottom padding. Works through the
 * listener it installs, so callers need not keep the instance.
 */
class ColorPickerDialog(activity: Activity?, private val contentView: View) {

    private val decorView: View? = activity?.window?.decorView

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val decor = decorView ?: return@OnGlobalLayoutListener
        val visible = Rect()
        decor.getWindowVisibleDisplayFrame(visible)
        val covered = decor.context.resources.displayMetrics.heightPixels - visible.bottom
        val padding = if (covered > 0) covered else 0
        if (contentView.paddingBottom != padding) {
            contentView.setPadding(contentView.paddingLeft, contentView.paddingTop, contentView.paddingRight, padding)
        }
    }

    init {
        decorView?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
            }
        })
    }
}
