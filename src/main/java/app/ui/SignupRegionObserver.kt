/*
 * Observer whose type code picks how a value from the signup view model is handled: 0 shows a
 * region name, 1 passes an error to the parent SignupFragment, 2 reacts to a loading flag, and any
 * other type reacts to the region check result. The type 2 path launches the check and registers a
 * type 3 instance, which sends the user to the map or the mail screen.
 */
package app.ui

import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import app.error.ViewModelException
import app.prefs.Logging
import app.prefs.SessionStore
import app.ui2.SignupFragment

class SignupRegionObserver(val owner: SignupRegionFragment, val type: Int) : Observer<Any?> {

    /**
     * Lazy, so the same type 3 instance is passed to observe on every registration.
     */
    private val regionSelectedObserver by lazy { SignupRegionObserver(owner, 3) }

    override fun onChanged(value: Any?) {
        when (type) {
            0 -> {
                val data = value as String
                owner.currentName.text = data
            }
            1 -> {
                val data = value as ViewModelException?
                if (data != null) {
                    (owner.parentFragment as SignupFragment).handleError(data.exception)
                }
            }
            2 -> {
                val data = value as Boolean
                Logging.log("MODE_SUPPORT", "UPDATE REGION MAP $data", false)
                if (data) {
                    (owner.parentFragment as SignupFragment).showLoading()
                } else {
                    // The check runs only once a region has been chosen; a negative index skips
                    // it.
                    if (owner.selectedIndex >= 0) {
                        owner.signupViewModel.value!!.viewModelScope.launch {
                                owner.signupViewModel.value!!.checkUnregisteredModeSupport()
                        }
                        // Each false loading value launches another check and registers the same
                        // single type 3 observer on isRegionSelected.
                        owner.signupViewModel.value!!.isRegionSelected.observe(owner.viewLifecycleOwner, regionSelectedObserver)
                    }
                    // Loading is hidden here only while isFirstLoad is set, and the flag is then
                    // cleared, so later false values do not hide it.
                    if (owner.isFirstLoad) {
                        Logging.log("LOADING", "ENDFFFF", false)
                        (owner.parentFragment as SignupFragment).hideLoading()
                        owner.isFirstLoad = false
                    }
                }
            }
            else -> {
                // Null and true values are ignored, so only an explicit false leads to navigation.
                val data = value as Boolean?
                if (data == false) {
                    // Clearing the flag here also stops a later false loading value from calling
                    // hideLoading.
                    owner.isFirstLoad = false
                    Logging.log("MODE_SUPPORT", "CHECK FALSE", false)
                    // Both conditions must hold, so a null or false firstLaunch goes to the mail
                    // screen.
                    if (SessionStore.SessionManager.isUnregistered() && SessionStore.firstLaunch == true) {
                        (owner.parentFragment as SignupFragment).showLoading()
                        Logging.log("MODE_SUPPORT", "TO CITY", false)
                        (owner.parentFragment as SignupFragment).refreshMapAndLocation()
                    } else {
                        Logging.log("MODE_SUPPORT", "TO MAIL", false)
                        (owner.parentFragment as SignupFragment).openMailFragment(false)
                    }
                }
            }
        }
    }
}
