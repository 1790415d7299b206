/*
 * Drives the NFC animation of NfcReadFragment: kind 0 shows the search image and starts its
 * animation, 1 starts the read animation, and any other kind shows the fail image and starts its
 * animation.
 */
package app.ui

import android.view.View

class NfcAnimationRunnable2(
    private val kind: Int,
    private val target: NfcReadFragment
) : Runnable {
    override fun run() {
        val fragment = target
        when (kind) {
            0 -> {
                fragment.nfcSearchImageView.visibility = View.VISIBLE
                fragment.nfcReadImageView.visibility = View.INVISIBLE
                fragment.animNFCSearch.start()
            }
            1 -> fragment.animNFCRead.start()
            else -> {
                fragment.nfcFailImageView.visibility = View.VISIBLE
                fragment.nfcReadImageView.visibility = View.INVISIBLE
                fragment.animNFCFail.start()
            }
        }
    }
}
