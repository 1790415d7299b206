/*
 * Moves the virtual card issue screen on to payment, picking a path by whether the shared view
 * model's issue operation holds a url. With a url, a CardIssuePayFragment replaces the content
 * container and the toolbar is retitled. Without one, PayCompleteTask runs on the fragment's
 * scope. The loading indicator is shown first, and this function hides it only if an exception is
 * thrown.
 */
package app.ui2

import app.util.AppHelpers
import kotlinx.coroutines.launch
import app.prefs.Logging
import app.ui.CardIssuePayFragment
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel
import ru.ps55.omka.R

fun goToPayCoroutine(fragment: VirtualCardIssueFragment) {
    fragment.showLoading()
    try {
        // A view model of any other type fails this cast, and control lands in the catch.
        val viewModel = fragment.viewModel.value as SharedVirtualCardIssueViewModel
        val keyID = viewModel.issueOperation.value?.url
        if (keyID != null) {
            Logging.log("TransportCard", "GoToPay_fragmentBranch", false)

            fragment.setToolbarType(fragment.mode)
            fragment.infoFragment = CardIssuePayFragment()
            val transaction = fragment.childFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.fragment_transition_slide_in_left, R.anim.fragment_transition_without_anim)
            transaction.replace(R.id.content, fragment.infoFragment!!, "pay_fragment")
            transaction.commit()
            fragment.setHomeButtonEnabled(false)
            // App.isFastPayActive decides which activity type the host is cast to, so each branch
            // uses its own toolbar call.
            if (App.isFastPayActive) {
                (fragment.activity as FastPayActivity).setToolbarTitle(
                    fragment.getString(R.string.appBarTitlePay),
                    null, false
                )
            } else {
                NewMainActivity.updateToolbarTitle(
                    fragment.getString(R.string.appBarTitlePay), null,
                    fragment.activity as NewMainActivity, false
                )
            }

        } else {
            Logging.log("TransportCard", "GoToPay_completeBranch", false)
            AppHelpers.scope(fragment).launch { PayCompleteTask(fragment).execute() }
        }
    } catch (ex: Exception) {
        fragment.hideLoading()
    }
}
