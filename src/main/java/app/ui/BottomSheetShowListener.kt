/*
 * Expands a BottomSheetDialog fully as soon as it is shown, by finding its bottom-sheet frame and
 * setting that frame's behavior state to expanded.
 */
package app.ui

import android.content.DialogInterface
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import ru.ps55.omka.R

class BottomSheetShowListener: DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface?) {
        // Throws a cast exception if this listener is attached to any dialog other than a
        // BottomSheetDialog.
        val bottomSheetDialog = dialog as BottomSheetDialog
        val bottomSheet = bottomSheetDialog
            .findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
        BottomSheetBehavior.from(bottomSheet).state =
            BottomSheetBehavior.STATE_EXPANDED
    }
}
