/*
 * Sets or clears the feedback message error on the fragment's message layout, with the error flag
 * chosen when the object is built.
 */
package app.ui

import ru.ps55.omka.R
import ui.FeedbackFragment

class FeedbackErrorCoroutine(
    private val fragment: FeedbackFragment,
    private val showError: Boolean
) {
    operator fun invoke() {
        fragment.messageLayout.error = if (showError) {
            fragment.getString(R.string.feedbackMessageError)
        } else {
            null
        }
        fragment.messageLayout.isErrorEnabled = showError
    }
}
