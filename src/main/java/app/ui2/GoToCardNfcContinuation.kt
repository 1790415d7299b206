/*
 * Shows a CardNfcFragment built from the given Intent inside the parent TransportCardFragment. It
 * then sets the toolbar's back button state and a title combined with the city. Failures are
 * logged rather than thrown.
 */
package app.ui2

import android.content.Intent
import app.ui.CardNfcFragment
import app.prefs.Logging as Logger
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

class GoToCardNfcContinuation(
    private val parentFragment: TransportCardFragment,
    private val intent: Intent,
    private val loading: Boolean
) {

    suspend operator fun invoke() {
        Logger.log("GO TO", "NFC", false)
        parentFragment.setToolbarType(parentFragment.showMessage)

        try {
            val cardNfcFragment = CardNfcFragment(intent)
            // attachFragment is the same field that UpdateNotificationIconContinuation uses to
            // refresh the news counter on this child.
            parentFragment.attachFragment = cardNfcFragment

            parentFragment.childFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.fragment_transition_slide_in_top,
                    R.anim.fragment_transition_slide_in_bottom
                )
                .replace(R.id.content, cardNfcFragment, "card_nfc_fragment")
                .commit()

            // Устанавливаем кнопку Back в тулбаре
            parentFragment.setToolbarHomeButton(false)

            (parentFragment.activity as NewMainActivity).setTitleWithCity(
                parentFragment.getString(R.string.appBarTitleTransportCard)
            )
        } catch (e: Exception) {
            Logger.log("GO TO", "NFC_ERROR", false)
            // A fixed marker is logged first, then the exception's own message.
            Logger.log("ERROR", e.localizedMessage, false)
        }
    }
}
