/*
 * Handles clicks on the first-issue virtual card bottom sheet. Action 0 runs first. If issuing
 * costs money, it narrows the screen to the selected profile and shows the payment method cards.
 * It then attaches new listeners with actions 1 and 2 to the SBP and bank card views, and action 3
 * to the pay button. Actions 1 and 2 record the chosen sector id, with 1 for SBP and 0 for the
 * bank card, swap the selection borders and reveal the button. Action 3, or any other value,
 * issues the card.
 */
package app.ui

import android.view.View
import androidx.core.content.ContextCompat
import app.prefs.FeatureFlags
import ru.ps55.omka.R

// action: 0 shows the payment methods, 1 selects SBP, 2 selects the bank card, anything else issues the card
class PaymentMethodClickListener(val fragment: VirtualCardFirstBannerBottomSheet, val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                fragment.sharedViewModel.pendingId = fragment.virtualCardViewModel.getIssuePrice(
                    fragment.selectProfile.id)
                // A price of zero or less counts as a free issue and skips payment-method
                // selection entirely (the else branch below).
                if (fragment.virtualCardViewModel.getIssuePrice(fragment.selectProfile.id) > 0) {
                    // The adapter is reduced to the chosen profile only, and its onCompleted
                    // callback is fired after the refresh.
                    fragment.virtualCardAdapter.visibleCards = listOf(fragment.selectProfile)
                    fragment.virtualCardAdapter.notifyDataSetChanged()
                    fragment.virtualCardAdapter.onCompleted?.invoke(Unit)
                    fragment.tabLayout.visibility = View.GONE
                    fragment.cardSelectTitle.visibility = View.GONE
                    fragment.paymethodDescriptionContainer.visibility = View.VISIBLE
                    fragment.firstIssueDescriptionContainer.visibility = View.INVISIBLE

                    // With both methods enabled, the pay button stays hidden until the user taps
                    // one of them. Actions 1 and 2 make it visible again.
                    if (FeatureFlags.isCardIssuePurchase0() && FeatureFlags.isCardIssuePurchase1()) {
                        fragment.button.visibility = View.INVISIBLE
                        fragment.sbpPaymethod.setOnClickListener(PaymentMethodClickListener(fragment, 1))
                        fragment.bankCardPaymethod.setOnClickListener(PaymentMethodClickListener(fragment, 2))
                    } else {
                        // With a single method enabled, that method is preselected and highlighted
                        // and the button is shown at once. If neither flag is on, no sector is set
                        // here, but the button is still shown.
                        if (FeatureFlags.isCardIssuePurchase1()) {
                            fragment.sharedViewModel.setSelectedSectorId(1)
                            fragment.sbpPaymethod.setCardBackgroundColor(ContextCompat.getColor(fragment.requireActivity(), R.color.virtualCardAddCardColor))
                            fragment.sbpPaymethod.setForeground(ContextCompat.getDrawable(fragment.requireActivity(), R.drawable.paymethod_card_view_border_selected))
                        } else if (FeatureFlags.isCardIssuePurchase0()) {
                            fragment.sharedViewModel.setSelectedSectorId(0)
                            fragment.bankCardPaymethod.setCardBackgroundColor(ContextCompat.getColor(fragment.requireActivity(), R.color.virtualCardAddCardColor))
                            fragment.bankCardPaymethod.setForeground(ContextCompat.getDrawable(fragment.requireActivity(), R.drawable.paymethod_card_view_border_selected))
                        }
                        fragment.button.visibility = View.VISIBLE
                    }
                    // The price is divided by 100 before formatting, so 15000 becomes 150.0. It is
                    // rendered by the fragment's decimalFormat and followed by the ruble sign.
                    fragment.button.text = "${fragment.getString(R.string.virtualCardIssuePayButton)} ${fragment.decimalFormat.format(fragment.virtualCardViewModel.getIssuePrice(
                        fragment.selectProfile.id) / 100.0f)} \u20BD"
                    // Reassigning the listener makes the next tap go to the issue branch instead
                    // of running action 0 again.
                    fragment.button.setOnClickListener(PaymentMethodClickListener(fragment, 3))
                } else {
                    // For a free issue, sector 0 is chosen when the first purchase flag is on,
                    // otherwise sector 1.
                    fragment.sharedViewModel.setSelectedSectorId(if (FeatureFlags.isCardIssuePurchase0()) 0 else 1)
                    fragment.issueCard()
                }
            }
            // Only the foreground borders are swapped here. The background colour set during
            // preselection is left unchanged.
            1 -> {
                fragment.sharedViewModel.setSelectedSectorId(1)
                fragment.bankCardPaymethod.setForeground(ContextCompat.getDrawable(fragment.requireActivity(), R.drawable.paymethod_card_view_border_unselected))
                fragment.sbpPaymethod.setForeground(ContextCompat.getDrawable(fragment.requireActivity(), R.drawable.paymethod_card_view_border_selected))
                fragment.button.visibility = View.VISIBLE
            }
            2 -> {
                fragment.sharedViewModel.setSelectedSectorId(0)
                fragment.sbpPaymethod.setForeground(ContextCompat.getDrawable(fragment.requireActivity(), R.drawable.paymethod_card_view_border_unselected))
                fragment.bankCardPaymethod.setForeground(ContextCompat.getDrawable(fragment.requireActivity(), R.drawable.paymethod_card_view_border_selected))
                fragment.button.visibility = View.VISIBLE
            }
            else -> {
                fragment.issueCard()
            }
        }
    }
}
