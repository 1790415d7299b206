/*
 * Shows the payment error screen by switching to the colored toolbar and sliding in a
 * PayErrorFragment. The title reads as an added operation when operationItem.type is 0 and as a
 * changed operation for any other type. Any exception, including a null operationItem, ends the
 * block after the toolbar type has already changed.
 */
package app.ui2

import app.ui.PayErrorFragment
import ru.cyvezo.transport.activity.FastPayActivity
import ru.ps55.omka.R

suspend fun FastPayActivity.payErrorCoroutine() {
    setToolbarType(toolbarTypeColored, null)
    try {
        payErrorFragment = PayErrorFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.fragment_transition_slide_in_left, R.anim.fragment_transition_without_anim)
        transaction.replace(
            R.id.content, payErrorFragment!!,
            "pay_error_fragment"
        )
        transaction.commit()
        showBackArrow(false)
        setToolbarTitle(
            if (sharedCardInfoViewModel.operationItem!!.type == 0) getString(R.string.appBarTitleOperationAdd) else getString(
                R.string.appBarTitleOperationChange
            ),
            null,
            false
        )
    } catch (e: Exception) {
    }
}
