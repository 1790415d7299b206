/*
 * Opens an OperationInfoFragment for one operation in the content container, layered over either
 * the operations list or the balance view, then updates the toolbar. The covered fragment is
 * hidden rather than replaced, so it stays in the child fragment manager. The new fragment is kept
 * in cardFragment.
 */
package app.ui2

import app.ui.OperationInfoFragment
import ru.ps55.omka.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.operation.OperationItem

fun TransportCardFragment.goToOperationInfoFragment(operationNumber: Int, operationItem: OperationItem?) {
    // The toolbar type is set before the try, so it stays changed even when the rest fails.
    setToolbarType(showMessage)
    try {
        cardFragment = OperationInfoFragment(
            operationNumber,
            operationItem,
            sharedModel.cardNumber,
            false
        )
        // The list is covered when visible; otherwise balanceFragment must be non-null, and a null
        // one throws into the silent catch.
        if (operationsListFragment?.isVisible == true) {
            childFragmentManager.beginTransaction().setCustomAnimations(
                R.anim.fragment_transition_slide_in_left,
                R.anim.fragment_transition_without_anim
            ).apply {
                hide(operationsListFragment!!)
                add(R.id.content, cardFragment!!, "operations_info_fragment")
                commit()
            }
        } else {
            childFragmentManager.beginTransaction().setCustomAnimations(
                R.anim.fragment_transition_slide_in_top,
                R.anim.fragment_transition_without_anim
            ).apply {
                hide(balanceFragment!!)
                add(R.id.content, cardFragment!!, "operations_info_fragment")
                commit()
            }
        }
        setToolbarHomeButton(true)
        // The activity cast throws if the fragment is detached or hosted elsewhere, which also
        // ends in the empty catch after the transaction is committed.
        NewMainActivity.updateToolbarTitle(
            getString(R.string.appBarTitleOperation),
            String.format(getString(R.string.appbarSubtitleOperation), operationNumber),
            activity as NewMainActivity
        )
    } catch (e: Exception) {
        // Ничего не делаем, чтобы безопасно вернуться обратно без падения
    }
}
