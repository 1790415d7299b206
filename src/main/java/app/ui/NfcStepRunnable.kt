package app.ui

import android.view.View
import androidx.core.text.HtmlCompat
import ru.ps55.omka.R

/**
 * Runs one of the fragment's UI updates, selected by [state].
 */
class NfcStepRunnable(
    val owner: AttachCardFragment,
    val state: Int
) : Runnable {
    /**
     * Each state value maps to one fixed set of view changes; a value of 29 or more, or any
     * negative value, falls through to the else branch and restarts the card-out animation.
     */
    override fun run() {
        when (state) {
            // Exceptions from resource lookup or text setting are swallowed here, so this state
            // leaves the previous title and description when it fails; state 15 sets the same text
            // without that guard and lets the exception propagate.
            0 -> try {
                owner.logoTitleView.text = owner.getString(R.string.nfcAttachTitleWait)
                // The flag value 63 is passed unchanged to HtmlCompat.fromHtml together with the
                // HTML subtitle.
                owner.logoDescriptionView.text =
                    HtmlCompat.fromHtml(owner.getString(R.string.attachCardSubtitleWaitAttach), 63)
            } catch (e: Exception) {
            }

            1 -> owner.animCardRead.stop()

            2 -> {
                owner.phoneErrorImageView.visibility = View.VISIBLE
                owner.animCardError.start()
            }

            3 -> try {
                owner.logoTitleView.text = owner.getString(R.string.nfcTitleOff)
                owner.logoDescriptionView.text = owner.getString(R.string.nfcSubtitleOff)
            } catch (e: Exception) {
            }

            4 -> {
                owner.timerView.visibility = View.VISIBLE
                owner.warningText.visibility = View.VISIBLE
            }

            5 -> {
                // Hides every other phone and wave view first so that only the disabled-phone
                // image remains visible while its animation plays.
                owner.waveSlowImageView.visibility = View.INVISIBLE
                owner.waveFastImageView.visibility = View.INVISIBLE
                owner.phoneInImageView.visibility = View.INVISIBLE
                owner.phoneInX2ImageView.visibility = View.INVISIBLE
                owner.phoneOutImageView.visibility = View.INVISIBLE
                owner.phoneReadImageView.visibility = View.INVISIBLE
                owner.phoneErrorImageView.visibility = View.INVISIBLE
                owner.phoneDisableImageView.visibility = View.VISIBLE
                owner.animCardDisable.start()
            }

            6 -> {
                owner.timerView.visibility = View.VISIBLE
                owner.warningText.visibility = View.VISIBLE
            }

            7 -> {
                owner.phoneErrorImageView.visibility = View.INVISIBLE
                owner.phoneReadImageView.visibility = View.INVISIBLE
            }

            8 -> try {
                owner.logoTitleView.text = owner.getString(R.string.nfcTitleUpdate)
                owner.logoDescriptionView.text = owner.getString(R.string.nfcSubtitleRead)
                // The disable animation is stopped only if it is running, so this state can run
                // when no disable animation was started.
                if (owner.animCardDisable.isRunning) {
                    owner.animCardDisable.stop()
                }
            } catch (e: Exception) {
            }

            9 -> {
                owner.timerView.visibility = View.INVISIBLE
                owner.warningText.visibility = View.INVISIBLE
            }

            // This state toggles: if the error animation is running it only stops it, and only a
            // later run with no error animation showing starts the read animation.
            10 -> if (owner.animCardError.isRunning) {
                owner.animCardError.stop()
            } else {
                // Starting the fast wave only when neither wave runs keeps the slow and fast wave
                // views from being shown together.
                if (!owner.animWaveSlow.isRunning && !owner.animWaveFast.isRunning) {
                    owner.waveFastImageView.visibility = View.VISIBLE
                    owner.animWaveFast.start()
                }
                owner.phoneReadImageView.visibility = View.VISIBLE
                owner.phoneErrorImageView.visibility = View.INVISIBLE
                owner.animCardRead.start()
            }

            11 -> {
                if (!owner.animWaveSlow.isRunning && !owner.animWaveFast.isRunning) {
                    owner.waveFastImageView.visibility = View.VISIBLE
                    owner.animWaveFast.start()
                }
                // The double card-in animation is gated on cardAnimating; when the flag is false
                // this state only starts the wave.
                if (owner.cardAnimating) {
                    owner.phoneInX2ImageView.visibility = View.VISIBLE
                    owner.phoneOutImageView.visibility = View.INVISIBLE
                    owner.animCardInX2.start()
                }
            }

            12 -> try {
                // A lastState of -22 picks the update-error title; every other code shows the
                // read-error title.
                owner.logoTitleView.text = if (owner.lastState == -22) owner.getString(R.string.nfcTitleErrorUpdate)
                else owner.getString(R.string.nfcTitleErrorRead)
                owner.logoDescriptionView.text = owner.getString(R.string.nfcSubtitleError)
            } catch (e: Exception) {
            }

            13 -> {
                owner.timerView.visibility = View.VISIBLE
                owner.warningText.visibility = View.VISIBLE
            }

            14 -> owner.animCardDisable.stop()

            15 -> {
                owner.logoTitleView.text = owner.getString(R.string.nfcAttachTitleWait)
                owner.logoDescriptionView.text =
                    HtmlCompat.fromHtml(owner.getString(R.string.attachCardSubtitleWaitAttach), 63)
            }

            // Only clears the flag; the running wave animations are not stopped here.
            16 -> owner.waveRunning = false

            17 -> {
                owner.waveSlowImageView.visibility = View.VISIBLE
                owner.waveFastImageView.visibility = View.INVISIBLE
                owner.animWaveSlow.start()
            }

            18 -> owner.animWaveFast.start()

            19 -> owner.animCardDisable.start()

            20 -> owner.phoneDisableImageView.visibility = View.INVISIBLE

            21 -> try {
                owner.logoTitleView.text = owner.getString(R.string.nfcTitleOff)
                owner.logoDescriptionView.text = owner.getString(R.string.nfcSubtitleOff)
            } catch (e: Exception) {
            }

            // The card-out animation starts only while currentState is 0 and none of the read,
            // in-x2, in or out card animations is running, so repeated posts of this state never
            // restart an animation that is already playing.
            22 -> if (owner.currentState == 0) {
                if (!owner.animCardRead.isRunning && !owner.animCardInX2.isRunning &&
                    !owner.animCardIn.isRunning && !owner.animCardOut.isRunning
                ) {
                    owner.phoneOutImageView.visibility = View.VISIBLE
                    owner.phoneInImageView.visibility = View.INVISIBLE
                    owner.animCardOut.start()
                }
            }

            23 -> {
                owner.phoneReadImageView.visibility = View.VISIBLE
                owner.phoneInImageView.visibility = View.INVISIBLE
                owner.animCardRead.start()
            }

            24 -> {
                owner.phoneErrorImageView.visibility = View.VISIBLE
                owner.phoneInImageView.visibility = View.INVISIBLE
                owner.animCardError.start()
            }

            25 -> try {
                owner.logoTitleView.text = owner.getString(R.string.nfcAttachTitleWait)
                owner.logoDescriptionView.text =
                    HtmlCompat.fromHtml(owner.getString(R.string.attachCardSubtitleWaitAttach), 63)
            } catch (e: Exception) {
            }

            // Only acts while currentState is 0. The slow wave starts only when neither wave
            // animation runs, and the card-in animation is skipped while a read or error animation
            // is showing, so the result stays visible.
            26 -> if (owner.currentState == 0) {
                if (!owner.animWaveSlow.isRunning && !owner.animWaveFast.isRunning) {
                    owner.waveSlowImageView.visibility = View.VISIBLE
                    owner.animWaveSlow.start()
                }
                if (!owner.animCardRead.isRunning && !owner.animCardError.isRunning) {
                    owner.phoneInImageView.visibility = View.VISIBLE
                    owner.phoneOutImageView.visibility = View.INVISIBLE
                    owner.animCardIn.start()
                }
            }

            27 -> {
                if (!owner.animWaveSlow.isRunning && !owner.animWaveFast.isRunning) {
                    owner.waveFastImageView.visibility = View.VISIBLE
                    owner.animWaveFast.start()
                }
                owner.phoneInX2ImageView.visibility = View.VISIBLE
                owner.phoneOutImageView.visibility = View.INVISIBLE
                owner.animCardInX2.start()
            }

            28 -> {
                owner.phoneInX2ImageView.visibility = View.VISIBLE
                owner.phoneOutImageView.visibility = View.INVISIBLE
                owner.animCardInX2.start()
            }

            else -> {
                owner.phoneOutImageView.visibility = View.VISIBLE
                owner.phoneInX2ImageView.visibility = View.INVISIBLE
                owner.animCardOut.start()
            }
        }
    }

}
