/*
 * One observer class serves four of PurchaseFragment's LiveData streams and picks the handling by
 * ordinal: loading flag, operation error, created operation and the need to show payment. Loading,
 * error and payment events go to FastPayActivity when App.isFastPayActive is set and otherwise to
 * the parent TransportCardFragment. The host's activity or parent must therefore have the matching
 * type.
 */
package app.ui

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.error.ViewModelException
import app.prefs.Logging
import app.ui2.payCoroutine
import app.ui2.TransportCardFragment
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.api.models.card.CardCreatedOperation

internal class LiveDataObserver(
    private val f: PurchaseFragment,
    private val ordinal: Int) : Observer<Any?> {
    override fun onChanged(o: Any?) {
        when (ordinal) {
            0 -> {
                // The cast throws if the stream emits null; branch 0 and the default branch both
                // expect a non-null Boolean.
                val isLoading = o as Boolean
                if (App.isFastPayActive) {
                    if (isLoading) {
                        (f.activity as FastPayActivity).showLoading(false)
                    } else {
                        (f.activity as FastPayActivity).hideLoading()
                    }
                } else {
                    if (isLoading) {
                        (f.requireParentFragment() as TransportCardFragment).handleLoadingStart(false)
                    } else {
                        (f.requireParentFragment() as TransportCardFragment).handleLoadingEnd()
                    }
                }
            }
            1 -> {
                val createOperationError = o as ViewModelException?
                if (createOperationError != null) {
                    // Any error clears isRestored on the fragment before the error is forwarded.
                    f.isRestored = false
                    val exception = createOperationError.exception
                    if (App.isFastPayActive) {
                        (f.activity as FastPayActivity).handleError(exception)
                    } else {
                        (f.requireParentFragment() as TransportCardFragment).handleError(exception)
                    }
                }
            }
            2 -> {
                val createdOperation = o as CardCreatedOperation?
                if (createdOperation != null) {
                    val cardInfoViewModel = f.cardInfoViewModel
                    // Nulls are skipped, so a later null emission keeps the last stored operation.
                    cardInfoViewModel.createdOperation = createdOperation
                }
            }
            else -> {
                val needToShowPay = o as Boolean
                if (needToShowPay) {
                    // Fast pay starts payCoroutine in the activity's lifecycle scope, while the
                    // other path has the parent fragment navigate to its pay screen instead.
                    if (App.isFastPayActive) {
                        val activity = f.activity as FastPayActivity
                        Logging.log("TransportCard", "GoToPay", false)
                        activity.lifecycleScope.launch { activity.payCoroutine() }
                    } else {
                        (f.requireParentFragment() as TransportCardFragment).goToPayFragment()
                    }
                }
            }
        }
    }
}
