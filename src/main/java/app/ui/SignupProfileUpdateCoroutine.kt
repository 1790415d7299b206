package app.ui

import android.content.Context
import android.view.inputmethod.InputMethodManager

class SignupProfileUpdateCoroutine(private val fragment: SignupProfileFragment) {

    operator fun invoke() {
        // The names are cleaned in the fields first, so the user sees the sanitized text and
        // setFirstLastname receives it.
        fragment.editFirstName.setText(
            fragment.signupProfileFragmentViewModel.removeInvalidCharacters(
                fragment.editFirstName.text.toString()
            )
        )
        fragment.editLastName.setText(
            fragment.signupProfileFragmentViewModel.removeInvalidCharacters(
                fragment.editLastName.text.toString()
            )
        )
        // Any failure here, including a null currentFocus hitting !!, is swallowed, so the profile
        // update still runs.
        try {
            val inputManager =
                fragment.requireActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(fragment.requireActivity().currentFocus!!.windowToken, 0)
        } catch (e: Exception) { }
        fragment.profileViewModel.setFirstLastname(
            fragment.editFirstName.text.toString(),
            fragment.editLastName.text.toString()
        )
        // The value passed to SignupFieldObserver selects its handling branch. Each call is a new
        // instance, so a previous call's observer is removed through the view's owner (nothing
        // else observes busy) before one is registered.
        fragment.profileViewModel.busy.removeObservers(fragment.viewLifecycleOwner)
        fragment.profileViewModel.busy.observe(fragment.viewLifecycleOwner, SignupFieldObserver(fragment, 8))
    }
}
