/*
 * Decides whether a Back key press on a snackbar dialog should be passed on to the current
 * activity's own back handling. App.isFastPayActive selects which activity type
 * App.currentActivity is cast to, and each branch checks that activity's flags and visible
 * fragments. If any condition holds, the activity's onBackPressed runs and the key is consumed.
 * Otherwise, and on any exception including a failed cast, the listener returns false.
 */
package snackbar

import android.content.DialogInterface
import android.view.KeyEvent
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity

class BackKeyListener : DialogInterface.OnKeyListener {

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return try {
            if (App.isFastPayActive) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    val act = App.currentActivity as FastPayActivity

                    // Forward when the activity has already seen an exit press, or when its pay
                    // fragment is showing with an exit pending; an exception inside the fragment
                    // check only makes that check false.
                    val canHandleBack = act.exitPressed || try {
                        act.payFragment?.isVisible == true && act.payExitPressed
                    } catch (e: Exception) {
                        false
                    }

                    if (canHandleBack) {
                        (App.currentActivity as FastPayActivity).onBackPressed()
                        return true
                    }

                }
            } else {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    val act = App.currentActivity as NewMainActivity

                    // Forward when back was pressed once, when the card pay screen or the virtual
                    // card info screen is visible with an exit flagged, when the attach-card
                    // fragment is visible with its wave running, or while the splash shows; each
                    // check is wrapped separately.
                    val canHandleBack = act.backPressedOnce || try {

                        val card = act.transportCardFragment
                        val virtual = act.virtualCardIssueFragment

                        (card != null && try {
                            card.payFragment?.isVisible == true && card.exitPending
                        } catch (e: Exception) {
                            false
                        })
                                || (virtual != null && try {
                            virtual.infoFragment?.isVisible == true && virtual.exitRequested
                        } catch (e: Exception) {
                            false
                        })
                    } catch (e: Exception) {
                        false
                    } || try {
                        act.transportCardFragment?.attachCardFragment?.let { it.isVisible && it.waveRunning } == true
                    } catch (e: Exception) {
                        false
                    } || act.isSplashVisible()

                    if (canHandleBack) {
                        (App.currentActivity as NewMainActivity).onBackPressed()
                        return true
                    }
                }
            }
            // Returning false leaves the key to the dialog's own handling, such as cancelling when
            // it is cancelable.
            false
        } catch (e: Exception) {
            false
        }
    }
}
