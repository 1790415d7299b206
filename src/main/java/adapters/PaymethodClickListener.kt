/*
 * Handles a tap on a payment row by storing the row's id as the selected method through the
 * adapter; mode 0, 1 and every other value take the same path.
 */
package adapters

import android.view.View
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem

class PaymethodClickListener(val adapter: PaymethodAdapter, val paymethod : PaymethodItem, val mode: Int) :
    View.OnClickListener {
    override fun onClick(view: View?) {

        when(mode) {
            0 -> { // changeLayout
                paymethod.let{ adapter.saveSelectedPaymethod(it.id!!) }
            }
            1 -> { // changeLayout
                paymethod.let{ adapter.saveSelectedPaymethod(it.id!!) }
            }
            else -> { // changeLayout
                paymethod.let{ adapter.saveSelectedPaymethod(it.id!!) }
            }
        }
    }

}
