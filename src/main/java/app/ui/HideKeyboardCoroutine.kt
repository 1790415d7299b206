package app.ui

import android.content.Context
import android.view.inputmethod.InputMethodManager
import app.ui2.ProfileFragment

/**
 * Skips hiding the keyboard if no view in the activity has focus. The parent
 * fragment must be a ProfileFragment.
 */
fun HideKeyboardCoroutine (emailEditConfirmFragment: EmailEditConfirmFragment) {
    val imm =
        emailEditConfirmFragment.requireActivity()
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(
        emailEditConfirmFragment
            .requireActivity()
            .currentFocus?.windowToken,
        0,
    )
    (emailEditConfirmFragment.requireParentFragment() as ProfileFragment).goToSettingsListFragment(
        true
    )
}
