/*
 * Opens an NfcReadFragment for the given card number in the FastPayActivity. It hides the loading
 * view and the snackbar, marks the activity as loading, replaces the content area, sets the
 * toolbar and asks App.state to update widgets. After success the loading flag stays true, so
 * other code, such as PayCompleteContinuation, has to clear it.
 */
package app.ui2

import android.view.View
import app.ui.NfcReadFragment
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.ps55.omka.R

class GoToVirtualCardContinuation(
    private val activity: FastPayActivity,
    private val valueSetOperationSections: Boolean,
    private val refreshInfo: Boolean,
    private val cardNumber: String?,
    private val showCardTitle: Boolean,
    private val showToolbarAnimated: Boolean
) {

    suspend operator fun invoke() {
        activity.loadView.visibility = View.GONE
        activity.hideSnackbar()

        activity.setToolbarType(activity.toolbarType, null)
        // Loading is set before the try and is cleared again if creating or committing the
        // fragment fails.
        activity.loading = true

        try {
            val virtualCardFragment = NfcReadFragment(
                cardNumber,
                valueSetOperationSections,
                refreshInfo,
                showCardTitle,
                App.isFastPay
            )
            activity.virtualCardFragment = virtualCardFragment

            activity.supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    if (showToolbarAnimated) R.anim.fragment_transition_without_anim else R.anim.fragment_transition_slide_in_top,
                    if (showToolbarAnimated) R.anim.fragment_transition_without_anim else R.anim.fragment_transition_slide_in_bottom
                )
                .replace(R.id.content, virtualCardFragment, "virtual_card_fragment")
                .commit()

            // Устанавливаем кнопку Back в тулбаре
            activity.showBackArrow(false)
            activity.setToolbarTitle(activity.getString(R.string.appBarTitleVirtualCard), null, false)

            // Widgets are updated only when the transaction and toolbar calls did not throw.
            App.state.sendWidgetUpdates()
        } catch (e: Exception) {
            activity.loading = false
        }
    }
}
