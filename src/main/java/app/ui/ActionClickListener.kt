/*
 * Routes a click by the number given at construction. 0 posts a UiActionRunnable to the host
 * NewMainActivity's UI thread. Any other number moves the parent TransportCardFragment to the
 * card-number screen, unless the fragment is in its read state.
 */
package app.ui

import android.view.View
import app.ui2.TransportCardFragment
import app.ui2.UiActionRunnable
import ru.cyvezo.transport.activity.NewMainActivity

class ActionClickListener(
    private val fragment: CardNfcFragment,
    private val listenerNumber: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (listenerNumber) {
            0 -> {
                val activity = fragment.activity as NewMainActivity
                activity.runOnUiThread(UiActionRunnable(0, activity, false))
            }

            else -> {
                // If the fragment is detached or its parent is not a TransportCardFragment, the
                // exception is swallowed and the click does nothing.
                try {
                    if (fragment.currentState != fragment.STATE_READ) {
                        (fragment.requireParentFragment() as TransportCardFragment).goToCardNumberFragment(
                            false
                        )
                    }
                } catch (_: Exception) {
                }
            }
        }
    }
}
