package app.ui

import android.view.View

class ReadAnimationRunnable(val owner: VirtualCardFragment2, val mode: Int) : Runnable {
    override fun run() {
        // Mode 0 plays the read animation. Any other mode swaps in the fail image first.
        when (mode) {
            0 -> {
                owner.animNFCRead.start()
            }
            else -> {
                owner.nfcFailImageView.visibility= View.VISIBLE
                owner.nfcReadImageView.visibility= View.INVISIBLE
                owner.animNFCFail .start()
            }
        }
    }
}
