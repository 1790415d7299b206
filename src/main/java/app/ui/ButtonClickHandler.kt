/*
 * Handles clicks on the purchase screen according to role: role 0 opens a payment-method picker,
 * and any other role collects the selected method and card details from the fragment's view models
 * and launches the purchase coroutine in the purchase view model's scope. The fragment's
 * isRestored flag lets that purchase branch run only once while it stays true.
 */
package app.ui

import android.view.View
import androidx.lifecycle.viewModelScope
import app.coroutines.CoroutineUtils
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem

class ButtonClickHandler(private val fragment: PurchaseFragment, private val role: Int) : View.OnClickListener {

    override fun onClick(view: View?) {
        when(role) {
            0 -> {
                val paymethodList = fragment.paymethodList
                // With one payment method or none there is nothing to choose, so the click is
                // ignored.
                if (paymethodList.size > 1) {
                    val curItem = fragment.selectedIndex
                    // A sheet still showing from an earlier click is dismissed first, so only one
                    // picker is open; the new sheet is kept in pendingItem for the next click to
                    // find.
                    if (fragment.pendingItem != null) {
                        if (fragment.pendingItem!!.isVisible) {
                            fragment.pendingItem!!.dismiss()
                        }
                    }

                    val sheet = PaymethodsBottomSheet(
                        paymethodList,
                        curItem,
                        fragment.rootView.height
                    )
                    sheet.onPaymethodSelected = PaymethodSelectAdapter(fragment)
                    fragment.pendingItem = sheet
                    fragment.pendingItem!!.show(
                        fragment.childManager,
                        "PaymethodBottomSheetDialog"
                    )
                }

            } else -> {
            if (!fragment.isRestored) {
                var paymethod: PaymethodItem? = null
                try {
                    // An out-of-range selectedIndex is swallowed here, leaving paymethod null.
                    paymethod = fragment.paymethodList[fragment.selectedIndex]
                } catch (ignored: Exception) {
                }

                fragment.isRestored = true

                val vm = fragment.purchaseViewModel
                val cardInfo = fragment.cardInfoViewModel

                val objectCount = cardInfo.cardNumber
                val tariffId = cardInfo.lastCardId!!
                val tcKanonId = cardInfo.operationItem!!.type
                val tcSeriyaId = cardInfo.operationItem!!.series
                val startDateUnixtime = cardInfo.sectorId!!
                var usedPaymethod = paymethod
                // While card info is refreshing, a fixed PaymethodItem replaces the selected one.
                if (cardInfo.isRefreshing) {
                    usedPaymethod = PaymethodItem(null, 1)
                }
                val savePaymethod = fragment.rememberCheckBox.isChecked
                val sessionUuId = cardInfo.cardRequest
                val transActionUuId = cardInfo.callback
                val purchaseData = cardInfo.getVirtualId()
                // All arguments are read before launching, so the coroutine gets the values
                // current at click time.
                CoroutineUtils.launch(vm.viewModelScope) {
                    purchaseCoroutine(
                        this,
                        vm,
                        transActionUuId,
                        purchaseData,
                        tariffId,
                        tcKanonId,
                        tcSeriyaId,
                        usedPaymethod,
                        startDateUnixtime,
                        savePaymethod,
                        sessionUuId,
                        objectCount
                    )
                }
            }
            }
        }
    }

}
