/*
 * Shows the payment waiting screen in the fast pay activity, sliding it in from the left. Its
 * title depends on the type of the shared operation item. Any failure falls back to the virtual
 * card screen.
 */
package app.ui2

import app.prefs.Logging
import app.ui.PayWaitingFragment
import ru.cyvezo.transport.activity.FastPayActivity
import ru.ps55.omka.R

class PayWaitingFragmentLauncher(private val activity: FastPayActivity) {

    fun launch() {
        activity.setToolbarType(activity.toolbarType, null)

        try {
            activity.payWaitingFragment = PayWaitingFragment()
            with(activity.supportFragmentManager.beginTransaction()) {
                setCustomAnimations(R.anim.fragment_transition_slide_in_left, R.anim.fragment_transition_without_anim)
                replace(R.id.content, activity.payWaitingFragment!!, "pay_waiting_fragment")
                commit()
            }
            activity.showBackArrow(false)
            // тайтл зависит от типа операции
            val cardOperation = activity.sharedCardInfoViewModel.operationItem!!
            // Type 0 gets the "add" title and any other type gets the "change" title.
            activity.setToolbarTitle(
                    if (cardOperation.type == 0) activity.getString(R.string.appBarTitleOperationAdd)
                    else activity.getString(R.string.appBarTitleOperationChange), null, false)
        } catch (e1: Exception) {
            try {
                Logging.log("Main", "ToSplash_E2", false)
                activity.goToVirtualCard()
            } catch (e2: Exception) {
            }
        }
    }
}
