/*
 * Handles a tap on a payment option in SelectPaymentFragment. Kind 0 sets sharedModel.isRefreshing
 * to false and any other kind sets it to true, then both open the purchase screen.
 */
package app.ui

import android.view.View
import app.ui2.TransportCardFragment
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity

class CardPaymentClickListener constructor(
    private val owner: SelectPaymentFragment,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {

            0 -> {
                owner.sharedModel.isRefreshing = false
                // In fast pay mode navigation goes through FastPayActivity; otherwise it goes
                // through the parent TransportCardFragment.
                if (App.isFastPayActive) {
                    (owner.activity as FastPayActivity).goToPurchaseFragment()
                } else {
                    (owner.requireParentFragment() as TransportCardFragment).goToPurchaseFragment()
                }
            }

            else -> {
                // Navigation is the same as for kind 0; only the flag differs.
                owner.sharedModel.isRefreshing = true
                if (App.isFastPayActive) {
                    (owner.activity as FastPayActivity).goToPurchaseFragment()
                } else {
                    (owner.requireParentFragment() as TransportCardFragment).goToPurchaseFragment()
                }
            }

        }
    }
}
