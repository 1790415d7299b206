/*
 * Shows the subject error on the feedback theme field when showError is true, otherwise clears and
 * disables it.
 */
package app.ui

import ru.ps55.omka.R
import ui.FeedbackFragment

class ShowThemeErrorCoroutine(private val fragment: FeedbackFragment, val showError: Boolean) {
    operator fun invoke() {
        fragment.themeInputLayout.setError(if (showError) fragment.getString(R.string.feedbackSubjectError) else null)
        fragment.themeInputLayout.setErrorEnabled(showError)
    }
}
