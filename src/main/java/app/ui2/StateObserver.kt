/*
 * Reacts to loading flags for SignupFragment; each value must be a Boolean, or the cast throws. In
 * mode 0, true shows loading, while false refreshes card profiles and processes the launch intent
 * on NewMainActivity. In other modes the observer acts only while the fragment is initialized.
 */
package app.ui2

import androidx.lifecycle.Observer
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * Обсервер состояния загрузки для [SignupFragment]
 */
class StateObserver(private val mode: Int, private val fragment: SignupFragment) : Observer<Any> {

    override fun onChanged(value: Any) {

        when (mode) {
            0    -> {
                // On false the fragment's own activity is cast to NewMainActivity twice, so the
                // fragment must be attached to that activity.
                val loading = value as Boolean
                if (loading) {
                    fragment.showLoading ()
                } else {
                    (fragment.requireActivity () as NewMainActivity).updatePresentCardProfiles()

                    (fragment.activity as NewMainActivity).processLaunchIntent()
                }
            }
            else -> {
                val loadingLiveData = value as Boolean
                if (fragment.initialized) {
                    if (loadingLiveData) {
                        fragment.showLoading ()
                    }
                }
                // The first false clears initialized, so hiding loading and moving to the region
                // screen happen once until initialized is set again.
                if (fragment.initialized && !loadingLiveData) {
                    fragment.initialized = false
                    fragment.hideLoading ()
                    fragment.goToRegionFragment (false)
                }
            }
        }
    }
}
