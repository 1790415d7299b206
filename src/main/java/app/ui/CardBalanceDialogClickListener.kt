/*
 * Handles a click in CompleteOperationBottomSheetDialogFragment by passing the dialog's
 * operationNumber to the parent CardBalanceFragment through selectCard and then dismissing the
 * dialog. The kind given at construction picks a branch of onClick, but every branch, including
 * else, runs the same three steps, so all kinds behave alike.
 */
package app.ui

import android.view.View

class CardBalanceDialogClickListener(
    private val kind: Int,
    private val target: CompleteOperationBottomSheetDialogFragment
) : View.OnClickListener {
    override fun onClick(view: View) {
        val fragment = target
        when (kind) {
            0 -> {
                // requireParentFragment throws if the dialog has no parent fragment, and the cast
                // throws if the parent is not a CardBalanceFragment, so the dialog must be shown
                // as a child of that screen.
                val balanceFragment = fragment.requireParentFragment() as CardBalanceFragment
                balanceFragment.selectCard(fragment.operationNumber)
                // Dismissal comes after selectCard, so the parent is still reached through the
                // attached dialog.
                fragment.dismiss()
            }
            1 -> {
                val balanceFragment = fragment.requireParentFragment() as CardBalanceFragment
                balanceFragment.selectCard(fragment.operationNumber)
                fragment.dismiss()
            }
            2 -> {
                val balanceFragment = fragment.requireParentFragment() as CardBalanceFragment
                balanceFragment.selectCard(fragment.operationNumber)
                fragment.dismiss()
            }
            3 -> {
                val balanceFragment = fragment.requireParentFragment() as CardBalanceFragment
                balanceFragment.selectCard(fragment.operationNumber)
                fragment.dismiss()
            }
            4 -> {
                val balanceFragment = fragment.requireParentFragment() as CardBalanceFragment
                balanceFragment.selectCard(fragment.operationNumber)
                fragment.dismiss()
            }
            5 -> {
                val balanceFragment = fragment.requireParentFragment() as CardBalanceFragment
                balanceFragment.selectCard(fragment.operationNumber)
                fragment.dismiss()
            }
            6 -> {
                val balanceFragment = fragment.requireParentFragment() as CardBalanceFragment
                balanceFragment.selectCard(fragment.operationNumber)
                fragment.dismiss()
            }
            else -> {
                val balanceFragment = fragment.requireParentFragment() as CardBalanceFragment
                balanceFragment.selectCard(fragment.operationNumber)
                fragment.dismiss()
            }
        }
    }
}
