/*
 * A Runnable whose kind picks one step of AttachCardFragment's NFC animation. Most steps swap
 * which phone or wave image is visible and start the matching animation. Other steps update the
 * title texts or leave the error state. Kinds 2 and 9 swallow any exception thrown while setting
 * the texts, such as getString on a detached fragment, and the text then stays as it was. All
 * other kinds let exceptions propagate.
 */
package app.ui

import ru.ps55.omka.R

/**
 * Kinds 0 and 1 replace the inserted-phone image, 3 and 5 replace the read image, and 6 and 7
 * replace the error image. Each shows the image its animation starts from.
 */
class NfcAnimationRunnable(
    val owner: AttachCardFragment,
    val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                owner.phoneReadImageView.visibility = android.view.View.VISIBLE
                owner.phoneInX2ImageView.visibility = android.view.View.INVISIBLE
                owner.animCardRead.start()
            }

            1 -> {
                owner.phoneErrorImageView.visibility = android.view.View.VISIBLE
                owner.phoneInX2ImageView.visibility = android.view.View.INVISIBLE
                owner.animCardError.start()
            }

            2 -> try {
                owner.logoTitleView.text = owner.getString(R.string.nfcTitleUpdate)
                owner.logoDescriptionView.text = owner.getString(R.string.nfcSubtitleRead)
            } catch (e: Exception) {
            }

            3 -> {
                owner.phoneOutImageView.visibility = android.view.View.VISIBLE
                owner.phoneReadImageView.visibility = android.view.View.INVISIBLE
                owner.animCardOut.start()
            }

            // Restarts the read animation without changing any image visibility.
            4 -> owner.animCardRead.start()
            5 -> {
                owner.phoneErrorImageView.visibility = android.view.View.VISIBLE
                owner.phoneReadImageView.visibility = android.view.View.INVISIBLE
                owner.animCardError.start()
            }

            6 -> {
                owner.phoneOutImageView.visibility = android.view.View.VISIBLE
                owner.phoneErrorImageView.visibility = android.view.View.INVISIBLE
                owner.animCardOut.start()
            }

            7 -> {
                owner.phoneReadImageView.visibility = android.view.View.VISIBLE
                owner.phoneErrorImageView.visibility = android.view.View.INVISIBLE
                owner.animCardRead.start()
            }

            // Resets to state 0 only if the fragment is still in STATE_ERROR when this runs, and
            // any other current state is left untouched.
            8 -> if (owner.currentState == owner.STATE_ERROR) {
                owner.setState(0)
            }

            9 -> try {
                // A lastState of -22 selects the update error title, and every other lastState
                // gets the read error title.
                owner.logoTitleView.text =
                    if (owner.lastState == -22) owner.getString(R.string.nfcTitleErrorUpdate)
                    else owner.getString(R.string.nfcTitleErrorRead)
                owner.logoDescriptionView.text = owner.getString(R.string.nfcSubtitleError)
            } catch (e: Exception) {
            }

            10 -> owner.animWaveSlow.start()
            else -> {
                owner.waveFastImageView.visibility = android.view.View.VISIBLE
                owner.waveSlowImageView.visibility = android.view.View.INVISIBLE
                owner.animWaveFast.start()
            }
        }
    }
}
