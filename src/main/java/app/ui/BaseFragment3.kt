/*
 * Base for bottom-sheet dialog fragments that can take on a fullscreen look. Subclasses set root
 * and may set closeButton. The sheet callback added in onCreateDialog then swaps root's background
 * and shows or hides closeButton as the sheet slides or settles. This happens only when maxHeight
 * is positive and root is set. Fullscreen styling applies once the sheet is fully expanded and
 * root is at least maxHeight tall. onStart later adjusts the dialog window's container view.
 */
package app.ui

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import ru.ps55.omka.R

open class BaseFragment3(
    private val maxHeight: Int = 0,
    private val fullscreenOnShow: Boolean = false) : InjectedBottomSheetT() {
    /**
     * Must be assigned by the subclass before the sheet moves; until then both callbacks return
     * early and leave the background unchanged.
     */
    protected lateinit var root: View
    /**
     * Readable from outside but set only by subclasses; every visibility change checks
     * isInitialized first, so leaving it unset is allowed.
     */
    lateinit var closeButton: View
        protected set

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        if (fullscreenOnShow) {
            dialog.setOnShowListener(BottomSheetShowListener())
        }
        dialog.behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                if (maxHeight <= 0) {
                    return
                }
                if (!this@BaseFragment3::root.isInitialized) {
                    return
                }
                // An offset below 1 means the sheet is not fully expanded, so the sheet style
                // returns. Example: with maxHeight 1200 and root 1300 tall, the fullscreen style
                // appears only when the offset reaches 1; with root 1000 tall the sheet style
                // stays even at 1.
                if (slideOffset < 1) {
                    root.setBackgroundResource(R.drawable.bg_dialog_bottom_select)
                    if (this@BaseFragment3::closeButton.isInitialized) {
                        closeButton.visibility = View.GONE
                    }
                } else if (root.height >= maxHeight) {
                    root.setBackgroundResource(R.drawable.bg_dialog_fullscreen)
                    if (this@BaseFragment3::closeButton.isInitialized) {
                        closeButton.setVisibility(View.VISIBLE)
                    }
                } else {
                    root.setBackgroundResource(R.drawable.bg_dialog_bottom_select)
                    if (this@BaseFragment3::closeButton.isInitialized) {
                        closeButton.setVisibility(View.GONE)
                    }
                }
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (maxHeight <= 0) {
                    return
                }
                if (!this@BaseFragment3::root.isInitialized) {
                    return
                }
                // Only the expanded and collapsed states restyle; dragging, settling and other
                // states keep whatever onSlide last set.
                if (BottomSheetBehavior.STATE_EXPANDED == newState && root.height >= maxHeight) {
                    root.setBackgroundResource(R.drawable.bg_dialog_fullscreen)
                    if (this@BaseFragment3::closeButton.isInitialized) {
                        closeButton.setVisibility(View.VISIBLE)
                    }
                }
                if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                    root.setBackgroundResource(R.drawable.bg_dialog_bottom_select)
                    if (this@BaseFragment3::closeButton.isInitialized) {
                        closeButton.setVisibility(View.GONE)
                    }
                }
            }
        })
        val window = dialog.window
        window?.setDimAmount(0.5f)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            val window = dialog!!.window
            // Runs only on API 27 and above and expects the window to contain a view with id
            // container.
            if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                window.findViewById<View>(R.id.container).fitsSystemWindows = false
            }
        }
    }
}
