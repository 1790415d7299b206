/*
 * Routes a fast-pay operation after it is created. When the shared view model holds an operation
 * URL, a PayFragment slides in under the pay title; otherwise completion runs through
 * PayCompleteContinuation in a coroutine. Any exception thrown while setting up either branch
 * launches payErrorCoroutine on the activity's scope.
 */
package app.ui2

import app.util.AppHelpers
import app.prefs.Logging
import app.ui.PayFragment
import kotlinx.coroutines.launch
import ru.cyvezo.transport.activity.FastPayActivity
import ru.ps55.omka.R

fun FastPayActivity.payCoroutine() {
    loading = false
    try {
        // A null createdOperation is treated like a null url and takes the completion branch.
        if (sharedCardInfoViewModel.createdOperation?.url != null) {
            Logging.log("TransportCard", "GoToPay_fragmentBranch", false)
            setToolbarType(toolbarTypeMain, null)
            payFragment = PayFragment()
            val transaction = supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.fragment_transition_slide_in_left, R.anim.fragment_transition_without_anim)
            transaction.replace(
                R.id.content, payFragment!!,
                "pay_fragment"
            )
            transaction.commit()
            showBackArrow(false)
            setToolbarTitle(getString(R.string.appBarTitlePay), null, false)
        } else {
            Logging.log("TransportCard", "GoToPay_completeBranch", false)
            // Completion runs in a coroutine on the scope returned by AppHelpers.scope for this activity,
            // because this function is not suspending.
            AppHelpers.scope(this).launch { PayCompleteContinuation(this@payCoroutine).invoke() }
        }
    } catch (e: Exception) { AppHelpers.scope(this).launch { payErrorCoroutine() } }
}
