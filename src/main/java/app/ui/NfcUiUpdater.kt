/*
 * Applies one screen change to a CardNfcFragment, chosen by the integer action code given at
 * construction. run() switches on that code. Some codes set the title and description texts from
 * string resources. Others show or hide the phone and wave images and start or stop their
 * animations. Several codes first check fragment state, such as currentState, cardAnimating,
 * lastState or the animations' isRunning flags, so the result depends on when run() executes, not
 * on when the updater was created. Because it changes views, run() has to execute on the Android
 * UI thread.
 */
package app.ui

import android.view.View
import ru.ps55.omka.R

/**
 * Class fragment screen updater.
 */
class NfcUiUpdater(fragment: CardNfcFragment, action: Int) :
    Runnable {
    /**
     * Fixed at construction; any code not listed in run(), such as a negative value or 29 and
     * above, takes the else branch.
     */
    private val action: Int
    /**
     * Every view, animation and state flag is read through this reference when run() executes, so
     * one updater always sees the fragment's current values.
     */
    private val fragment: CardNfcFragment

    /**
     * Stores the two constructor arguments; each instance applies exactly one action.
     */
    init {
        this.fragment = fragment
        this.action = action
    }

    override fun run() {
        when (action) {
            // Fragment.getString throws IllegalStateException when the fragment is not attached to
            // a context; the catch then leaves the old texts in place. Codes 11 and 25 set the
            // same wait texts as this one.
            0 -> try {
                fragment.logoTitleView.text = fragment.getString(R.string.nfcTitleWait)
                fragment.logoDescriptionView.text = fragment.getString(R.string.nfcSubtitleWait)
            } catch (ignored: Exception) {
            }

            //hide everything but the disabled phone and play the disable animation
            1 -> {
                fragment.waveSlowImageView.visibility = View.INVISIBLE
                fragment.waveFastImageView.visibility = View.INVISIBLE
                fragment.phoneInImageView.visibility = View.INVISIBLE
                fragment.phoneInX2ImageView.visibility = View.INVISIBLE
                fragment.phoneOutImageView.visibility = View.INVISIBLE
                fragment.phoneReadImageView.visibility = View.INVISIBLE
                fragment.phoneErrorImageView.visibility = View.INVISIBLE
                fragment.phoneDisableImageView.visibility = View.VISIBLE
                // After this, only the disabled phone remains visible while its animation plays.
                fragment.animCardDisable.start()
            }

            // Hides only the error and read images; every other image keeps its current
            // visibility.
            2 -> {
                fragment.phoneErrorImageView.visibility = View.INVISIBLE
                fragment.phoneReadImageView.visibility = View.INVISIBLE
            }

            3 -> try {
                fragment.logoTitleView.text = fragment.getString(R.string.nfcTitleRead)
                fragment.logoDescriptionView.text = fragment.getString(R.string.nfcSubtitleRead)
                // The disable animation is stopped only if it is running, so the read texts
                // replace the disabled look.
                if (fragment.animCardDisable.isRunning) fragment.animCardDisable.stop()
            } catch (ignored: Exception) {
            }

            //stop a running error animation, otherwise show the read animation
            4 -> {
                if (fragment.animCardError.isRunning) {
                    fragment.animCardError.stop()
                } else {
                    // The fast wave starts only when neither wave is running. For example, if the
                    // slow wave is already playing, it keeps playing and no fast wave is added.
                    if (!fragment.animWaveSlow.isRunning && !fragment.animWaveFast.isRunning) {
                        fragment.waveFastImageView.visibility = View.VISIBLE
                        fragment.animWaveFast.start()
                    }
                    fragment.phoneReadImageView.visibility = View.VISIBLE
                    fragment.phoneErrorImageView.visibility = View.INVISIBLE
                    fragment.animCardRead.start()
                }
            }

            // Uses the same wave guard as code 4, but the double card-in step happens only while
            // fragment.cardAnimating is true; otherwise only the wave can change.
            5 -> {
                if (!fragment.animWaveSlow.isRunning && !fragment.animWaveFast.isRunning) {
                    fragment.waveFastImageView.visibility = View.VISIBLE
                    fragment.animWaveFast.start()
                }
                if (fragment.cardAnimating) {
                    fragment.phoneInX2ImageView.visibility = View.VISIBLE
                    fragment.phoneOutImageView.visibility = View.INVISIBLE
                    fragment.animCardInX2.start()
                }
            }

            //error texts, -22 marks a failed card update
            6 -> try {
                // lastState -22 selects the update-error title; every other code, zero included,
                // gets the read-error title.
                fragment.logoTitleView.text = fragment.getString(
                    if (fragment.lastState == -22) R.string.nfcTitleErrorUpdate else R.string.nfcTitleErrorRead
                )
                // Both error titles share this one subtitle.
                fragment.logoDescriptionView.text = fragment.getString(R.string.nfcSubtitleError)
            } catch (ignored: Exception) {
            }

            // Codes 7 and 8 only stop an animation; the images that were visible stay visible.
            7 -> fragment.animCardDisable.stop()
            8 -> fragment.animCardRead.stop()

            // Unlike codes 21 and 28, this shows the error image without hiding the read or phone
            // image underneath.
            9 -> {
                fragment.phoneErrorImageView.visibility = View.VISIBLE
                fragment.animCardError.start()
            }

            10 -> try {
                // Code 18 sets these same off texts.
                fragment.logoTitleView.text = fragment.getString(R.string.nfcTitleOff)
                fragment.logoDescriptionView.text = fragment.getString(R.string.nfcSubtitleOff)
            } catch (ignored: Exception) {
            }

            11 -> try {
                fragment.logoTitleView.text = fragment.getString(R.string.nfcTitleWait)
                fragment.logoDescriptionView.text = fragment.getString(R.string.nfcSubtitleWait)
            } catch (ignored: Exception) {
            }

            // Codes 12 and 15 start a wave animation without touching visibility, so the wave
            // shows only if its image is already visible.
            12 -> fragment.animWaveSlow.start()

            // Codes 13 and 14 swap which wave image is visible before starting the matching
            // animation.
            13 -> {
                fragment.waveFastImageView.visibility = View.VISIBLE
                fragment.waveSlowImageView.visibility = View.INVISIBLE
                fragment.animWaveFast.start()
            }

            14 -> {
                fragment.waveSlowImageView.visibility = View.VISIBLE
                fragment.waveFastImageView.visibility = View.INVISIBLE
                fragment.animWaveSlow.start()
            }

            15 -> fragment.animWaveFast.start()
            // Restarts the disable animation without changing visibility; code 17 hides its image
            // without stopping it.
            16 -> fragment.animCardDisable.start()

            17 -> {
                fragment.phoneDisableImageView.visibility = View.INVISIBLE
            }

            18 -> try {
                fragment.logoTitleView.text = fragment.getString(R.string.nfcTitleOff)
                fragment.logoDescriptionView.text = fragment.getString(R.string.nfcSubtitleOff)
            } catch (ignored: Exception) {
            }

            //move the card out when no other card animation is running
            19 -> {
                // Runs only when currentState is 0 and none of the read, double-in, in or out
                // animations is running. For example, if animCardIn is still playing, this call
                // does nothing, and the move-out is dropped rather than delayed.
                if (fragment.currentState == 0) {
                    if (!fragment.animCardRead.isRunning && !fragment.animCardInX2.isRunning &&
                        !fragment.animCardIn.isRunning && !fragment.animCardOut.isRunning
                    ) {
                        fragment.phoneOutImageView.visibility = View.VISIBLE
                        fragment.phoneInImageView.visibility = View.INVISIBLE
                        fragment.animCardOut.start()
                    }
                }
            }

            // Codes 20 and 21 replace the card-in image with the read or error image; codes 27 and
            // 28 do the same from the double-in image.
            20 -> {
                fragment.phoneReadImageView.visibility = View.VISIBLE
                fragment.phoneInImageView.visibility = View.INVISIBLE
                fragment.animCardRead.start()
            }

            21 -> {
                fragment.phoneErrorImageView.visibility = View.VISIBLE
                fragment.phoneInImageView.visibility = View.INVISIBLE
                fragment.animCardError.start()
            }

            //slow wave and card moving in
            22 -> {
                // Both steps need currentState 0. The slow wave starts only if no wave is running,
                // and the card moves in only if neither the read nor the error animation is
                // running, so a result animation is not interrupted.
                if (fragment.currentState == 0) {
                    if (!fragment.animWaveSlow.isRunning && !fragment.animWaveFast.isRunning) {
                        fragment.waveSlowImageView.visibility = View.VISIBLE
                        fragment.animWaveSlow.start()
                    }
                    if (!fragment.animCardRead.isRunning && !fragment.animCardError.isRunning) {
                        fragment.phoneInImageView.visibility = View.VISIBLE
                        fragment.phoneOutImageView.visibility = View.INVISIBLE
                        fragment.animCardIn.start()
                    }
                }
            }

            // Same as code 24 plus the fast-wave guard; unlike code 5, it does not check
            // cardAnimating.
            23 -> {
                if (!fragment.animWaveSlow.isRunning && !fragment.animWaveFast.isRunning) {
                    fragment.waveFastImageView.visibility = View.VISIBLE
                    fragment.animWaveFast.start()
                }
                fragment.phoneInX2ImageView.visibility = View.VISIBLE
                fragment.phoneOutImageView.visibility = View.INVISIBLE
                fragment.animCardInX2.start()
            }

            24 -> {
                fragment.phoneInX2ImageView.visibility = View.VISIBLE
                fragment.phoneOutImageView.visibility = View.INVISIBLE
                fragment.animCardInX2.start()
            }

            25 -> try {
                fragment.logoTitleView.text = fragment.getString(R.string.nfcTitleWait)
                fragment.logoDescriptionView.text = fragment.getString(R.string.nfcSubtitleWait)
            } catch (ignored: Exception) {
            }

            // Moves the card out from the double-in image, while the fallback branch below moves
            // it out from the read image.
            26 -> {
                fragment.phoneOutImageView.visibility = View.VISIBLE
                fragment.phoneInX2ImageView.visibility = View.INVISIBLE
                fragment.animCardOut.start()
            }

            27 -> {
                fragment.phoneReadImageView.visibility = View.VISIBLE
                fragment.phoneInX2ImageView.visibility = View.INVISIBLE
                fragment.animCardRead.start()
            }

            28 -> {
                fragment.phoneErrorImageView.visibility = View.VISIBLE
                fragment.phoneInX2ImageView.visibility = View.INVISIBLE
                fragment.animCardError.start()
            }

            else -> {
                // Shows the card-out image in place of the read image and starts the out animation
                // without checking whether other card animations are running.
                fragment.phoneOutImageView.visibility = View.VISIBLE
                fragment.phoneReadImageView.visibility = View.INVISIBLE
                fragment.animCardOut.start()
            }
        }
    }
}
