/*
 * Replaces the content container's fragments with a PayWaitingFragment held in helpFragment, hides
 * the home button and sets the add or change title from the pending operation's type.
 */
package app.ui2

import app.prefs.Logging
import app.ui.PayWaitingFragment
import ru.ps55.omka.R
import ru.cyvezo.transport.activity.NewMainActivity

fun TransportCardFragment.goToPayWaitingFragment() {
    setToolbarType(toolbarTypeAmount)
    try {
        helpFragment = PayWaitingFragment()
        childFragmentManager.beginTransaction().setCustomAnimations(
            R.anim.fragment_transition_slide_in_left,
            R.anim.fragment_transition_without_anim
        ).apply {
            replace(R.id.content, helpFragment!!, "pay_waiting_fragment")
            commit()
        }
        setToolbarHomeButton(false)
        NewMainActivity.updateToolbarTitle(
            if (sharedModel.operationItem!!.type == 0) getString(
                R.string.appBarTitleOperationAdd
            ) else getString(R.string.appBarTitleOperationChange),
            null,
            activity as NewMainActivity
        )
    } catch (e: Exception) {
        // Here a failure, such as a null operationItem or a host that is not NewMainActivity, is
        // logged and resetMainNav is called; an exception from either is then swallowed.
        try {
            Logging.logger.log(
                "Main",
                "ToSplash_E2",
                false
            )
            resetMainNav()
        } catch (e: Exception) {
            // Ничего не делаем, чтобы безопасно вернуться обратно без падения
        }
    }
}
