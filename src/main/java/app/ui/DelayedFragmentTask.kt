/*
 * A Runnable that hides the soft keyboard for a SignupConfirmFragment. When constructed with mode
 * 0, it also asks the fragment's view models to refresh, sets dataUpdated and starts watching
 * loading LiveData. Every other mode only hides the keyboard. run calls requireActivity and
 * viewLifecycleOwner, so it must execute while the fragment is attached and its view exists;
 * otherwise those calls throw IllegalStateException.
 */
package app.ui

import android.content.Context
import android.view.inputmethod.InputMethodManager
import ru.cyvezo.transport.activity.NewMainActivity
import app.prefs.Logging

class DelayedFragmentTask(private val fragment: SignupConfirmFragment, private val mode: Int): Runnable {
    override fun run() {
        when (mode) {
            // Mode 0 also reloads the app data after hiding the keyboard
            0 -> {
                val manager = fragment.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Has no effect if no view currently has focus in the activity.
                manager.hideSoftInputFromWindow(fragment.requireActivity().currentFocus?.windowToken, InputMethodManager.RESULT_UNCHANGED_SHOWN)

                Logging.log("SIGNUP", "UPDATE DATA", false)
                // The refresh calls are fired one after another without waiting for any of them to
                // finish. The cast below throws ClassCastException if the host activity is not a
                // NewMainActivity.
                fragment.regionMapViewModel.update()
                (fragment.requireActivity() as NewMainActivity).updatePresentCardProfiles()
                fragment.profileViewModel.update()
                fragment.faqViewModel.update()
                fragment.newsViewModel.update()
                fragment.infoViewModel.update()
                fragment.bannersViewModel.updateBannersList()
                fragment.servicesViewModel.updateServicesList()
                // This flag is set as soon as the requests are issued, before their results
                // arrive.
                fragment.dataUpdated = true

                // Observers are bound to viewLifecycleOwner, so they are dropped when the view is
                // destroyed. The mode 12 observer is attached to both cardsUpdating and
                // preloadRunning, so a change in either one triggers it.
                fragment.regionMapViewModel.loading.observe(fragment.viewLifecycleOwner, SignupConfirmObserver(fragment, 11))
                fragment.virtualCardViewModel.cardsUpdating.observe(fragment.viewLifecycleOwner, SignupConfirmObserver(fragment, 12))
                fragment.virtualCardViewModel.preloadRunning.observe(fragment.viewLifecycleOwner, SignupConfirmObserver(fragment, 12))
            }
            else -> {
                // Any mode other than 0 skips the data reload and only hides the keyboard.
                val manager = fragment.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(fragment.requireActivity().currentFocus?.windowToken, InputMethodManager.RESULT_UNCHANGED_SHOWN)
            }
        }
    }
}
