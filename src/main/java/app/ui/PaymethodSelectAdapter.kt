/*
 * Forwards each payment-method selection, a possibly null item and its position, unchanged to
 * purchaseFragment.bindPaymethod.
 */
package app.ui

import ru.cyvezo.transport.api.models.paymethod.PaymethodItem

class PaymethodSelectAdapter(private val purchaseFragment: PurchaseFragment) : (PaymethodItem?, Int) -> Unit {

    override fun invoke(paymethodItem: PaymethodItem?, position: Int) {
        purchaseFragment.bindPaymethod(
            paymethodItem, position
        )
    }

}
