package app.ui

import ru.ps55.omka.R
import android.view.View

/**
 * Updates the views of the NFC screen of [fragment] for the given [action].
 */
class CardAnimationRunnable(
    val fragment: CardNfcFragment,
    val action: Int
) : Runnable {
    /**
     * The action codes 0 to 5 each pick one view update, and any other value shows the error
     * texts.
     */
    override fun run() {
        when (action) {
            0 -> fragment.animCardRead.start()
            1 -> {
                // The error phone shows and the read phone hides.
                fragment.phoneErrorImageView.setVisibility(View.VISIBLE)
                fragment.phoneReadImageView.setVisibility(View.INVISIBLE)
                fragment.animCardError.start()
            }
            2 -> {
                // When getString throws (for example once the fragment is detached), the text
                // update is skipped and the runnable returns.
                try {
                    fragment.logoTitleView.setText(fragment.getString(R.string.nfcTitleRead))
                    fragment.logoDescriptionView.setText(fragment.getString(R.string.nfcSubtitleRead))
                } catch (e: Exception) {
                    return
                }
            }
            3 -> {
                fragment.phoneOutImageView.setVisibility(View.VISIBLE)
                fragment.phoneErrorImageView.setVisibility(View.INVISIBLE)
                fragment.animCardOut.start()
            }
            4 -> {
                fragment.phoneReadImageView.setVisibility(View.VISIBLE)
                fragment.phoneErrorImageView.setVisibility(View.INVISIBLE)
                fragment.animCardRead.start()
            }
            5 -> {
                // Posted while in the error state; the state is reset only when it is still the
                // error state, so a newer state is left alone.
                if (fragment.currentState == fragment.STATE_ERROR) {
                    fragment.setState(0)
                }
            }
            else -> {
                try {
                    fragment.logoTitleView.setText(
                        if (fragment.lastState == -22)
                            fragment.getString(R.string.nfcTitleErrorUpdate)
                        else
                            fragment.getString(R.string.nfcTitleErrorRead)
                    )
                    fragment.logoDescriptionView.setText(fragment.getString(R.string.nfcSubtitleError))
                } catch (e: Exception) {
                    return
                }
            }
        }
    }
}
