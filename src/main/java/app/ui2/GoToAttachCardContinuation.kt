/*
 * Replaces the content area of the parent TransportCardFragment with a new AttachCardFragment and
 * then updates the toolbar. The toolbar title depends on whether the shared operation item is an
 * add (type 0) or a change. Any exception is swallowed, so the steps that ran before it stay
 * applied.
 */
package app.ui2

import app.ui.AttachCardFragment
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

class GoToAttachCardContinuation(private val parentFragment: TransportCardFragment) {

    suspend operator fun invoke() {
        parentFragment.setToolbarType(parentFragment.showMessage)

        try {
            val attachTransportCardFragment = AttachCardFragment()
            // The parent keeps this reference, and replace removes whatever child was shown under
            // R.id.content.
            parentFragment.attachCardFragment = attachTransportCardFragment

            parentFragment.childFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.fragment_transition_slide_in_left,     // enter
                    R.anim.fragment_transition_without_anim      // exit
                )
                .replace(R.id.content, attachTransportCardFragment, "attach_card_fragment")
                .commit()

            // Устанавливаем кнопку Back в тулбаре
            parentFragment.setToolbarHomeButton(false)
            val activity = parentFragment.activity as NewMainActivity
            val operationItem = parentFragment.sharedModel.operationItem
            // Type 0 selects the add title and any other value selects the change title. A null
            // operationItem throws here, after the transaction has already been committed.
            val title = if (operationItem!!.type == 0) {
                parentFragment.getString(R.string.appBarTitleOperationAdd)
            } else {
                parentFragment.getString(R.string.appBarTitleOperationChange)
            }
            NewMainActivity.updateToolbarTitle(title, null, activity, false)
        } catch (e: Exception) { }
    }
}
