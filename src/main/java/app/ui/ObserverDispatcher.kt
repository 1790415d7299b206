/*
 * One Observer for three streams of an OperationInfoFragment, selected by the construction number.
 * 0 treats values as a loading flag, 1 binds an OperationItem, and any other number handles a
 * ViewModelException. App.isFastPayActive picks the activity type to call: FastPayActivity when
 * set, NewMainActivity otherwise.
 */
package app.ui

import androidx.lifecycle.Observer
import app.error.ViewModelException
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.operation.OperationItem

class ObserverDispatcher(private val fragment: OperationInfoFragment, private val observerNumber: Int) :
    Observer<Any?> {
    override fun onChanged(`object`: Any?) {
        when (observerNumber) {
            // The value must be a non-null Boolean. True shows the loading indicator and false
            // hides it.
            0 -> if (App.isFastPayActive) {
                if (`object` as Boolean) {
                    (fragment.activity as FastPayActivity).showLoading(false)
                } else {
                    (fragment.activity as FastPayActivity).hideLoading()
                }
            } else {
                if (`object` as Boolean) {
                    (fragment.activity as NewMainActivity).loadingStart()
                } else {
                    (fragment.activity as NewMainActivity).loadingEnd()
                }
            }

            // Null values are skipped, so nothing is bound until an operation arrives.
            1 -> `object`?.let { fragment.bindOperation(it as OperationItem) }
            else -> {
                val error = `object` as ViewModelException
                try {
                    if (App.isFastPayActive) {
                        // When onBack is set, back is pressed before the error is passed on.
                        // Exceptions from either step are swallowed, including requireActivity
                        // failing on a detached fragment.
                        if (error.onBack) {
                            (fragment.requireActivity() as FastPayActivity).onBackPressed()
                        }
                        (fragment.requireActivity() as FastPayActivity).handleError(error.exception)
                    } else {
                        if (error.onBack) {
                            (fragment.requireActivity() as NewMainActivity).onBackPressed()
                        }
                        (fragment.requireActivity() as NewMainActivity).onLoadFailure(error.exception)
                    }
                } catch (_: Exception) {
                }
            }
        }
    }
}
