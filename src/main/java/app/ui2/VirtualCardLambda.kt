/*
 * Shows the virtual card screen inside TransportCardFragment, built from the card fields given to
 * the constructor. Loading is started before the try block, so it starts even when the transaction
 * fails. Any exception from the transaction, toolbar or title steps is swallowed, keeping the
 * steps already done.
 */
package app.ui2

import app.ui.VirtualCardFragment2
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

/**
 * Действие для [TransportCardFragment.goToVirtualCardFragment]
 */
class VirtualCardLambda(
    private val fragment: TransportCardFragment,
    private val cardActive: Boolean,
    private val cardLocked: Boolean,
    private val cardNumber: String?,
    private val cardBlocked: Boolean,
    private val cardTitle: String?,
    private val animateBack: Boolean) {

    fun run () {
        fragment.setToolbarType(fragment.showMessage)
        fragment.handleLoadingStart(true)
        try {
            fragment.searchFragment = VirtualCardFragment2(
                cardActive, cardLocked, cardNumber, cardBlocked, cardTitle)

            val transaction = fragment.childFragmentManager.beginTransaction()
            // The arguments are the enter and exit animations. With animateBack true the new
            // screen enters without animation and the old one uses slide_in_bottom; with false the
            // new screen slides in from the top and the old one exits without animation.
            transaction.setCustomAnimations(
                if (animateBack) R.anim.fragment_transition_without_anim else R.anim.fragment_transition_slide_in_top,
                if (animateBack) R.anim.fragment_transition_slide_in_bottom else R.anim.fragment_transition_without_anim)
            transaction.replace(R.id.content, fragment.searchFragment!!, "virtual_card_fragment")
            transaction.commit()

            // Unlike the trip history screen, the home button is hidden here.
            fragment.setToolbarHomeButton(false)
            (fragment.activity as NewMainActivity).setTitleWithCity (fragment.getString(R.string.appBarTitleVirtualCard))
        } catch (ignored: Exception) {
            // Nothing
        }
    }
}
