/*
 * Maps a boolean value onto the PasscodeFragment UI, with kind choosing the effect: kind 0 shows
 * or hides the biometric button, divider and fingerprint text together, and any other kind shows
 * or hides the parent SignupFragment's loading state.
 */
package app.ui

import android.view.View
import androidx.lifecycle.Observer
import app.ui2.SignupFragment

class BiometricVisibilityObserver(
    val pinFragment: PasscodeFragment,
    val kind: Int
) : Observer<Boolean> {
    override fun onChanged(aBoolean: Boolean) {
        when (kind) {
            0 -> if (aBoolean) {
                pinFragment.biometric.visibility = View.VISIBLE
                pinFragment.pinDivider.visibility = View.VISIBLE
                pinFragment.fingerprintText.visibility = View.VISIBLE
            } else {
                pinFragment.biometric.visibility = View.GONE
                pinFragment.pinDivider.visibility = View.GONE
                pinFragment.fingerprintText.visibility = View.GONE
            }
            else -> if (aBoolean) (pinFragment.parentFragment as SignupFragment).showLoading() else (pinFragment.parentFragment as SignupFragment).hideLoading()
        }
    }
}
