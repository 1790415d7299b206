/*
 * Ends the parent ProfileFragment's loading state, then shows or clears the email field error
 * according to showError.
 */
package app.ui

import app.ui2.ProfileFragment
import ru.ps55.omka.R

class ShowEmailErrorCoroutine(private val fragment: EmailEditFragment, val showError: Boolean) {
    operator fun invoke() {
        (fragment.requireParentFragment() as ProfileFragment).loadingEnd()
        fragment.emailInputLayout.setError(if (showError) fragment.getString(R.string.emailErrorText) else null)
        fragment.emailInputLayout.setErrorEnabled(showError)
    }
}
