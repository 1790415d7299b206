/*
 * A single click listener type serves several views of a VirtualCardBottomSheet, and the action
 * code fixed at construction decides what a click does.
 */
package app.ui

import android.view.View
import android.view.inputmethod.EditorInfo

class ClickHandler(val dialog: VirtualCardBottomSheet, val action: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Codes 1 and 2 pick colours 7 and 8, and codes 4 to 8 pick colours 1 to 5. Any other code
        // except 0 and 3, negatives included, picks colour 6. In every case selectedColor is set
        // before selectColor runs.
        when (action) {
            0 -> {
                // Sends a done editor action to the name field, as if the keyboard's done key had
                // been pressed.
                dialog.cardNameEditText.onEditorAction(EditorInfo.IME_ACTION_DONE)
            }
            1 -> {
                dialog.apply { selectedColor = 7; selectColor(7) }
            }
            2 -> {
                dialog.apply { selectedColor = 8; selectColor(8) }
            }
            3 -> {
                dialog.apply {
                    // The callback gets vid and number only if it is set, but the dialog closes
                    // either way.
                    cardEditedCallback?.invoke(vid, number)
                    dismiss()
                }
            }
            4 -> {
                dialog.apply { selectedColor = 1; selectColor(1) }
            }
            5 -> {
                dialog.apply { selectedColor = 2; selectColor(2) }
            }
            6 -> {
                dialog.apply { selectedColor = 3; selectColor(3) }
            }
            7 -> {
                dialog.apply { selectedColor = 4; selectColor(4) }
            }
            8 -> {
                dialog.apply { selectedColor = 5; selectColor(5) }
            }
            else -> {
                dialog.apply { selectedColor = 6; selectColor(6) }
            }
        }
    }

}
