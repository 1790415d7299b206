/*
 * Shows the details of one operation for a FastPayActivity. It builds a new details fragment,
 * stores it on the activity and swaps it into the content container in place of whichever fragment
 * is showing. It then turns on the back arrow and sets the toolbar title and subtitle.
 */
package ru.cyvezo.transport.activity

import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.operation.OperationItem
import app.ui.OperationInfoFragment

class FastPayActivityOperationInfoJob(
    private val activity: FastPayActivity,
    private val position: Int,
    private val item: OperationItem?
) {

    operator fun invoke() {
        // The operation details use the main toolbar, as the operations list does.
        activity.setToolbarType(activity.toolbarTypeMain, null)

        // Any exception below is swallowed, including one from a null fragment reference. In that
        // case the toolbar has already been switched, but the content and title may be left half
        // updated.
        try {
            activity.operationFragment = OperationInfoFragment(
                position,
                item,
                activity.sharedCardInfoViewModel.cardNumber,
                false
            )

            // When the operations list is visible, it gives way with a slide-in from the left.
            // Otherwise the virtual card fragment is removed, with a slide-in from the top.
            if (activity.operationListFragment != null && activity.operationListFragment!!.isVisible) {
                activity.supportFragmentManager.beginTransaction().apply {
                    setCustomAnimations(R.anim.fragment_transition_slide_in_left, R.anim.fragment_transition_without_anim)
                    remove(activity.operationListFragment!!)
                    add(
                        R.id.content,
                        activity.operationFragment!!,
                        "operations_info_fragment"
                    )
                    commit()
                }
            } else {
                activity.supportFragmentManager.beginTransaction().apply {
                    setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_without_anim)
                    // If virtualCardFragment is null, this throws, and the catch below skips the
                    // transaction and the title update.
                    remove(activity.virtualCardFragment!!)
                    add(
                        R.id.content,
                        activity.operationFragment!!,
                        "operations_info_fragment"
                    )
                    commit()
                }
            }

            activity.showBackArrow(true)
            val applicationTitle = activity.getString(R.string.appBarTitleOperation)
            // The position fills the subtitle's format placeholder, so position 3 is shown as 3.
            val subtitle = String.format(activity.getString(R.string.appbarSubtitleOperation), position)
            activity.setToolbarTitle(applicationTitle, subtitle, false)
        } catch (ignored: Exception) {
        }
    }
}
