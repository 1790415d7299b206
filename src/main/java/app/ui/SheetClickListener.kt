/*
 * One listener class serves many views of a FavoriteCardBottomSheet, and mode picks the action.
 * Mode 0 sends a Done editor action to the name field, and mode 3 hands the card number to the
 * pick listener and closes the sheet. Every other mode sets selectedColor and refreshes the
 * selection with the same value. For example, mode 1 gives colour 7, mode 4 gives 1, and any
 * unlisted mode such as 9 gives 6.
 */
package app.ui

import android.view.View
import android.view.inputmethod.EditorInfo

class SheetClickListener(val sheet: FavoriteCardBottomSheet, val mode: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            0 -> sheet.cardNameEditText.onEditorAction(EditorInfo.IME_ACTION_DONE)
            1 -> {
                sheet.selectedColor = 7
                sheet.updateColorSelection(7)
            }
            2 -> {
                sheet.selectedColor = 8
                sheet.updateColorSelection(8)
            }

            4 -> {
                sheet.selectedColor = 1
                sheet.updateColorSelection(1)
            }
            5 -> {
                sheet.selectedColor = 2
                sheet.updateColorSelection(2)
            }
            6 -> {
                sheet.selectedColor = 3
                sheet.updateColorSelection(3)
            }
            7 -> {
                sheet.selectedColor = 4
                sheet.updateColorSelection(4)
            }
            8 -> {
                sheet.selectedColor = 5
                sheet.updateColorSelection(5)
            }

            3 -> {
                // With the safe call, cardNumber is evaluated only when a listener is set, so !!
                // throws only if a listener exists and cardNumber is null; dismiss runs in every
                // case.
                sheet.numberPickListener?.invoke(sheet.cardNumber!!)
                sheet.dismiss()
            }
            else -> {
                sheet.selectedColor = 6
                sheet.updateColorSelection(6)
            }
        }
    }
}
