package app.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import app.prefs.Logging
import ru.ps55.omka.R

/**
 * Runnable posted to change the fragment's NFC card display; step picks the action, and any step
 * not listed below (such as 17) falls to the else branch.
 */
class VirtualCardRunnable(

    val owner: VirtualCardFragment2,
    val step: Int

) : Runnable {

    public override fun run() {

        when (step) {
            0 -> {
                // A failed text update is swallowed so the animation steps keep working when the
                // fragment can no longer supply its text.
                try{
                owner.cardStateDescription.setText(owner.getString(R.string.virtualCardTitleWait))}
                catch (e:Exception){}
            }
            1 -> {
                owner.animNFCRead.stop()
            }
            2 -> {
                owner.nfcFailImageView.visibility = View.VISIBLE
                owner.nfcSuccessImageView.visibility = View.INVISIBLE
                owner.nfcReadImageView.visibility = View.INVISIBLE
                owner.nfcTransitionImageView.visibility = View.INVISIBLE

                owner.animNFCFail.start()
            }
            // NFC-off state: every other NFC image is hidden so only the off image shows.
            3 -> {
                owner.nfcTransitionImageView.visibility = View.INVISIBLE
                owner.nfcReadImageView.visibility = View.INVISIBLE
                owner.nfcFailImageView.visibility = View.INVISIBLE
                owner.nfcSearchImageView.visibility = View.INVISIBLE
                owner.nfcSuccessImageView.visibility = View.INVISIBLE
                owner.nfcOffImageView.visibility = View.VISIBLE
            }
            4 -> {
                try {
                    // The log lines around setText show whether the "off" text reached the view or
                    // the call threw.
                    Logging.log("CARD_DISABLE", "SET TEXT", false)
                    owner.cardStateDescription.setText(owner.getString(R.string.nfcTitleOff))
                    Logging.log("CARD_DISABLE", "SET TEXT OK", false)
                }
                catch (e:Exception){}
            }
            5 -> {
                try{
                    owner.cardStateDescription.setText(owner.getString(R.string.virtualCardTitleSuccess))}
                catch (e:Exception){}
            }
            6 -> {
                owner.animNFCRead.stop()
            }
            // Success state: all other NFC images are hidden before the success animation starts,
            // so no other frame shows beneath it.
            7 -> {
                owner.nfcSuccessImageView.visibility = View.VISIBLE
                owner.nfcTransitionImageView.visibility = View.INVISIBLE
                owner.nfcReadImageView.visibility = View.INVISIBLE
                owner.nfcFailImageView.visibility = View.INVISIBLE
                owner.nfcSearchImageView.visibility = View.INVISIBLE
                owner.nfcOffImageView.visibility = View.INVISIBLE

                owner.animNFCSuccess.start()
            }
            8 -> {
                try{
                    owner.cardStateDescription.setText(owner.getString(R.string.virtualCardTitleRead))}
                catch (e:Exception){}
            }
            9 -> if (owner.animNFCSuccess.isRunning) {
                owner.animNFCSuccess.stop()
            }
            10 -> {
                // If the fail animation is still running, this run only stops it and leaves the
                // read image hidden; the read animation starts only on a run that finds it
                // stopped.
                if (owner.animNFCFail.isRunning) {
                    owner.animNFCFail.stop()
                } else {
                    owner.nfcReadImageView.visibility = View.VISIBLE
                    owner.nfcFailImageView.visibility = View.INVISIBLE

                    owner.animNFCRead.start()
                }
            }
            11 -> {
                // Same rule as step 10 for the success animation: one run stops it, and the read
                // animation starts only when it is already stopped.
                if (owner.animNFCSuccess.isRunning) {
                    owner.animNFCSuccess.stop()
                } else {
                    owner.nfcReadImageView.visibility = View.VISIBLE
                    owner.nfcSuccessImageView.visibility = View.INVISIBLE

                    owner.animNFCRead.start()
                }
            }
            12 -> {
                try{
                owner.cardStateDescription.setText(owner.getString(R.string.virtualCardTitleRead))}
                catch (e:Exception){}
            }
            13 -> if (owner.animNFCSuccess.isRunning) {
                owner.animNFCSuccess.stop()
            }
            14 -> {
                if (owner.animNFCFail.isRunning) {
                    owner.animNFCFail.stop()
                } else {
                    owner.nfcReadImageView.visibility = View.VISIBLE
                    owner.nfcFailImageView.visibility = View.INVISIBLE

                    owner.animNFCRead.start()
                }
            }
            15 -> {
                if (owner.animNFCSuccess.isRunning) {
                    owner.animNFCSuccess.stop()
                } else {
                    owner.nfcReadImageView.visibility = View.VISIBLE
                    owner.nfcSuccessImageView.visibility = View.INVISIBLE

                    owner.animNFCRead.start()
                }
            }
            16 -> {
                try{
                    owner.cardStateDescription.setText(owner.getString(R.string.virtualCardTitleError))}
                catch (e:Exception){}
            }
            18 -> {
                try{
                    owner.cardStateDescription.setText(owner.getString(R.string.virtualCardTitleWait))}
                catch (e:Exception){}
            }

            //WARNING
            19 -> {
                Logging.log("ANIM", "UP INTERNAL", false)

                // The slide-in starts only from state 2 and only while buttonBalance is hidden; a
                // repeated post sees state 3 and does nothing.
                if (owner.warningState == 2 && owner.buttonBalance.visibility != View.VISIBLE) {
                    // Running warning animations are cancelled before the new one is loaded, so
                    // two animations never drive warningContainer at once.
                    owner.resetWarning()

                    owner.warningState = 3
                    // requireContext() throws if the fragment is detached, so this step must run
                    // only while the fragment is attached.
                    owner.warningSlideInAnimation = AnimationUtils.loadAnimation(owner.requireContext(), R.anim.warning_anim_slide_in_top)

                    // animation duration in ms
                    owner.warningSlideInAnimation?.setDuration(150)
                    owner.warningContainer?.startAnimation(owner.warningSlideInAnimation)
                    owner.warningContainer?.visibility = View.VISIBLE

                    //change state once the slide-in animation has finished
                    Handler(Looper.getMainLooper()).postDelayed(VirtualCardRunnable(owner, 20), owner.warningSlideInAnimation!!.duration)
                }
            }
            20 -> {
                // Changes state only if nothing moved warningState away from 3 during the delay,
                // so a later state is not overwritten with 1.
                if (owner.warningState == 3) {
                    owner.warningState = 1
                }
            }
            21 -> {
                owner.cardScroller.requestTransform()
            }
            22 -> {
                owner.animNFCSearch.start()
            }
            // Search-to-transition handoff: the transition image replaces the search image before
            // its animation starts.
            23 -> {
                owner.nfcTransitionImageView.visibility = View.VISIBLE
                owner.nfcSearchImageView.visibility = View.INVISIBLE

                owner.animNFCTransition.start()
            }
            24 -> {
                owner.nfcFailImageView.visibility = View.VISIBLE
                owner.nfcSearchImageView.visibility = View.INVISIBLE

                owner.animNFCFail.start()
            }
            25 -> {
                owner.nfcSearchImageView.visibility = View.INVISIBLE
            }
            26 -> {
                owner.nfcSearchImageView.visibility = View.VISIBLE
                owner.nfcTransitionImageView.visibility = View.INVISIBLE

                owner.animNFCSearch.start()
            }
            27 -> {
                owner.nfcReadImageView.visibility = View.VISIBLE
                owner.nfcTransitionImageView.visibility = View.INVISIBLE

                owner.animNFCRead.start()
            }
            28 -> {
                owner.nfcFailImageView.visibility = View.VISIBLE
                owner.nfcTransitionImageView.visibility = View.INVISIBLE

                owner.animNFCFail.start()
            }
            else -> {
                owner.nfcSearchImageView.visibility = View.VISIBLE
                owner.nfcReadImageView.visibility = View.INVISIBLE

                owner.animNFCSearch.start()
            }
        }
    }
}
