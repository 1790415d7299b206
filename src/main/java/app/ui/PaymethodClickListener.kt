/*
 * Handles taps on the payment method views of the virtual card bottom sheet; the type given at
 * construction decides what a tap does.
 */
package app.ui

import android.view.View
import androidx.core.content.ContextCompat
import ru.ps55.omka.R

class PaymethodClickListener(
    private val fragment: VirtualCardContinueBottomSheet,
    private val type: Int
): View.OnClickListener {
    override fun onClick(view: View?) {
        // Type 0 stores sector 1 and highlights the SBP view, and type 1 stores sector 0 and
        // highlights the bank card view. Both show the button. Any other type starts issuing the
        // card.
        when(type) {
            0 -> {
                fragment.sharedModel.setSelectedSectorId(1)
                fragment.bankCardPaymethod.foreground = ContextCompat.getDrawable(fragment.requireActivity(), R.drawable.paymethod_card_view_border_unselected)
                fragment.sbpPaymethod.foreground = ContextCompat.getDrawable(fragment.requireActivity(), R.drawable.paymethod_card_view_border_selected)
                fragment.button.visibility = View.VISIBLE
            }
            1 -> {
                fragment.sharedModel.setSelectedSectorId(0)
                fragment.sbpPaymethod.foreground = ContextCompat.getDrawable(fragment.requireActivity(), R.drawable.paymethod_card_view_border_unselected)
                fragment.bankCardPaymethod.foreground = ContextCompat.getDrawable(fragment.requireActivity(), R.drawable.paymethod_card_view_border_selected)
                fragment.button.visibility = View.VISIBLE
            }
            else -> fragment.issueVirtualCard()
        }
    }
}
