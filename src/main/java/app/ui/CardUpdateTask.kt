/*
 * Drives the NFC card screen of an NfcReadFragment one step at a time: each instance holds the
 * fragment and a step number, and run picks a branch that sets status text, swaps which NFC state
 * image is visible, or starts or stops its animation. Because it touches views, run must execute
 * on the main thread, and step 19 posts its own follow-up (step 21) to the main looper. The
 * fragment's warningCurrentState is state shared between steps 19 and 21, which move it from 2 to
 * 3 and then to 1. Image branches set visibility before starting an animation, so the animated
 * view is the one on screen.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import app.prefs.Logging
import ru.cyvezo.transport.activity.FastPayActivity
import ru.ps55.omka.R

/**
 * Runs one UI step on [VirtualCardFragment]; [step] selects which text, image or animation is updated.
 */
class CardUpdateTask(fragment: NfcReadFragment, step: Int) :
    Runnable {

    /**
     * Fragment whose views, animation drawables and warning state every branch reads or changes.
     */
    val fragment: NfcReadFragment
    /**
     * Selects the branch in run; any value not listed, such as 17, falls to the else branch, which
     * shows the fail image.
     */
    val step: Int

    override fun run() {
        when (step) {
            // Setting text can fail, for example when the fragment is detached and getString
            // throws; only this branch logs the failure, and the other text branches drop it
            // silently.
            0 -> try {
                fragment.cardStateDescription
                    .setText(fragment.getString(R.string.virtualCardTitleWait))
            } catch (e: Exception) {
                Logging.log("CARD_ACTION", "ERROR", false)
            }

            // Steps 1 and 6 both stop the read animation without changing any visibility.
            1 -> fragment.animNFCRead.stop()

            2 -> {
                // Shows only the fail image among these four before starting its animation; the
                // search and off images keep their current visibility.
                fragment.nfcFailImageView.visibility = View.VISIBLE
                fragment.nfcSuccessImageView.visibility = View.INVISIBLE
                fragment.nfcReadImageView.visibility = View.INVISIBLE
                fragment.nfcTransitionImageView.visibility = View.INVISIBLE
                fragment.animNFCFail.start()
            }

            // Leaves the off image as the only visible one and starts no animation.
            3 -> {
                fragment.nfcTransitionImageView.visibility = View.INVISIBLE
                fragment.nfcReadImageView.visibility = View.INVISIBLE
                fragment.nfcFailImageView.visibility = View.INVISIBLE
                fragment.nfcSearchImageView.visibility = View.INVISIBLE
                fragment.nfcSuccessImageView.visibility = View.INVISIBLE
                fragment.nfcOffImageView.visibility = View.VISIBLE
            }

            // The two log calls bracket setText, so a log with SET TEXT but no SET TEXT OK means
            // the failure happened in between.
            4 -> try {
                Logging.log("CARD_DISABLE", "SET TEXT", false)
                fragment.cardStateDescription
                    .setText(fragment.getString(R.string.nfcTitleOff))
                Logging.log("CARD_DISABLE", "SET TEXT OK", false)
            } catch (e: Exception) {
            }

            5 -> try {
                fragment.cardStateDescription
                    .setText(fragment.getString(R.string.virtualCardTitleSuccess))
            } catch (e: Exception) {
            }

            6 -> fragment.animNFCRead.stop()

            // Success counterpart of step 2, but it also hides the search and off images.
            7 -> {
                fragment.nfcSuccessImageView.visibility = View.VISIBLE
                fragment.nfcTransitionImageView.visibility = View.INVISIBLE
                fragment.nfcReadImageView.visibility = View.INVISIBLE
                fragment.nfcFailImageView.visibility = View.INVISIBLE
                fragment.nfcSearchImageView.visibility = View.INVISIBLE
                fragment.nfcOffImageView.visibility = View.INVISIBLE
                fragment.animNFCSuccess.start()
            }

            8 -> try {
                fragment.cardStateDescription
                    .setText(fragment.getString(R.string.virtualCardTitleRead))
            } catch (e: Exception) {
            }

            // Steps 9 and 13 stop the success animation only if it is running and change no
            // images.
            9 -> {
                if (fragment.animNFCSuccess.isRunning) {
                    fragment.animNFCSuccess.stop()
                }
            }

            // If the fail animation is running, this run only stops it, so a second run of step 10
            // is needed to show the read image and start the read animation; step 14 behaves the
            // same.
            10 -> {
                if (fragment.animNFCFail.isRunning) {
                    fragment.animNFCFail.stop()
                } else {
                    fragment.nfcReadImageView.visibility = View.VISIBLE
                    fragment.nfcFailImageView.visibility = View.INVISIBLE
                    fragment.animNFCRead.start()
                }
            }

            // Success counterpart of step 10; step 15 repeats it.
            11 -> {
                if (fragment.animNFCSuccess.isRunning) {
                    fragment.animNFCSuccess.stop()
                } else {
                    fragment.nfcReadImageView.visibility = View.VISIBLE
                    fragment.nfcSuccessImageView.visibility = View.INVISIBLE
                    fragment.animNFCRead.start()
                }
            }

            12 -> try {
                fragment.cardStateDescription
                    .setText(fragment.getString(R.string.virtualCardTitleRead))
            } catch (e: Exception) {
            }

            13 -> {
                if (fragment.animNFCSuccess.isRunning) {
                    fragment.animNFCSuccess.stop()
                }
            }

            14 -> {
                if (fragment.animNFCFail.isRunning) {
                    fragment.animNFCFail.stop()
                } else {
                    fragment.nfcReadImageView.visibility = View.VISIBLE
                    fragment.nfcFailImageView.visibility = View.INVISIBLE
                    fragment.animNFCRead.start()
                }
            }

            15 -> {
                if (fragment.animNFCSuccess.isRunning) {
                    fragment.animNFCSuccess.stop()
                } else {
                    fragment.nfcReadImageView.visibility = View.VISIBLE
                    fragment.nfcSuccessImageView.visibility = View.INVISIBLE
                    fragment.animNFCRead.start()
                }
            }

            16 -> try {
                fragment.cardStateDescription
                    .setText(fragment.getString(R.string.virtualCardTitleError))
            } catch (e: Exception) {
            }

            // Asks the hosting activity to restart card checks; if there is no activity or it is
            // not a FastPayActivity, the exception is swallowed.
            18 -> try {
                (fragment.requireActivity() as FastPayActivity).startCardsChecks()
            } catch (e: Exception) {
            }

            19 -> {
                Logging.log("ANIM", "UP INTERNAL", false)
                // Slides the warning box in only when the state is 2 and the balance button is not
                // visible; otherwise this step does nothing beyond the log.
                if (fragment.warningCurrentState == 2 && (fragment.buttonBalance.visibility != View.VISIBLE)) {
                    fragment.cancelWarningAnim()
                    // State 3 holds while the slide-in runs; step 21 moves it to 1 after the
                    // animation time.
                    fragment.warningCurrentState = 3

                    fragment.warningUpAnim =
                        AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.warning_anim_slide_in_top)

                    // Overrides the resource duration with 150 ms, which is also the delay before
                    // step 21 runs.
                    fragment.warningUpAnim?.duration = 150L

                    fragment.warningBox?.startAnimation(fragment.warningUpAnim)
                    fragment.warningBox?.visibility = View.VISIBLE

                    // warningUpAnim was assigned just above, so the assertion holds here; its 150
                    // ms duration becomes the postDelayed delay.
                    val idk = fragment.warningUpAnim!!
                    Handler(Looper.getMainLooper()).postDelayed(
                        CardUpdateTask(
                            fragment,
                            21
                        ),
                        idk.duration
                    )
                }
            }

            20 -> try {
                fragment.cardStateDescription
                    .setText(fragment.getString(R.string.virtualCardTitleWait))
            } catch (e: Exception) {
            }

            21 -> {
                // Completes only the 3 to 1 transition; if the state changed during the delay, it
                // is left alone.
                if (fragment.warningCurrentState == 3) {
                    fragment.warningCurrentState = 1
                }
            }

            22 -> {
                // Delegates to the card scroller and touches no NFC images.
                fragment.cardScroller.requestTransform()
            }

            // Starts the search animation without changing visibility; step 27 does the same after
            // making the search image visible.
            23 -> fragment.animNFCSearch.start()

            24 -> {
                // The transition image replaces the search image before the transition animation
                // starts.
                fragment.nfcTransitionImageView.visibility = View.VISIBLE
                fragment.nfcSearchImageView.visibility = View.INVISIBLE
                fragment.animNFCTransition.start()
            }

            // Shows fail from the search state, hiding only the search image, unlike step 2, which
            // hides the success, read and transition images.
            25 -> {
                fragment.nfcFailImageView.visibility = View.VISIBLE
                fragment.nfcSearchImageView.visibility = View.INVISIBLE
                fragment.animNFCFail.start()
            }

            // Hides the search image but leaves its animation untouched.
            26 -> fragment.nfcSearchImageView.visibility = View.INVISIBLE

            27 -> {
                fragment.nfcSearchImageView.visibility = View.VISIBLE
                fragment.nfcTransitionImageView.visibility = View.INVISIBLE
                fragment.animNFCSearch.start()
            }

            // Mirrors step 24, with the read image taking over from the transition image.
            28 -> {
                fragment.nfcReadImageView.visibility = View.VISIBLE
                fragment.nfcTransitionImageView.visibility = View.INVISIBLE
                fragment.animNFCRead.start()
            }

            else -> {
                // Fallback for any unmatched step: the fail image replaces the transition image
                // and the fail animation starts.
                fragment.nfcFailImageView.visibility = View.VISIBLE
                fragment.nfcTransitionImageView.visibility = View.INVISIBLE
                fragment.animNFCFail.start()
            }
        }
    }

    /**
     * The properties above have no initializers, so this block is where they receive the
     * constructor arguments.
     */
    init {
        this.fragment = fragment
        this.step = step
    }
}
