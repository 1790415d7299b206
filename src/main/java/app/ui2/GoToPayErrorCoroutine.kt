/*
 * Replaces the content container's fragments with a PayErrorFragment held in infoFragment, hides
 * the home button and sets a title with no subtitle.
 */
package app.ui2

import app.ui.PayErrorFragment
import ru.ps55.omka.R
import ru.cyvezo.transport.activity.NewMainActivity

fun TransportCardFragment.goToPayErrorFragment() {
    setToolbarType(toolbarTypeAmount)
    try {
        infoFragment = PayErrorFragment()
        childFragmentManager.beginTransaction().setCustomAnimations(
            R.anim.fragment_transition_slide_in_left,
            R.anim.fragment_transition_without_anim
        ).apply {
            replace(R.id.content, infoFragment!!, "pay_error_fragment")
            commit()
        }
        setToolbarHomeButton(false)
        // Type 0 picks the add-operation title and any other type the change title; a null
        // operationItem throws after the commit, so the screen switch still happens.
        NewMainActivity.updateToolbarTitle(
            if (sharedModel.operationItem!!.type == 0) getString(
                R.string.appBarTitleOperationAdd
            ) else getString(R.string.appBarTitleOperationChange),
            null,
            activity as NewMainActivity
        )
    } catch (e: Exception) {
        // Ничего не делаем, чтобы безопасно вернуться обратно без падения
    }
}
