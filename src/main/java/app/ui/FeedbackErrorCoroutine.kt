package app.ui

import ru.ps55.omka.R

class FeedbackErrorCoroutine(
    private val fragment: FeedbackFragment,
    private val showError: Boolean
) {
    operator fun invoke() {
        fragment.messageInputLayout.error = if (showError) {
            fragment.getString(R.string.feedbackMessageError)
        } else {
            null
        }
        // Error text and the enabled flag are cleared together, so hiding the error leaves no
        // empty error space.
        fragment.messageInputLayout.isErrorEnabled = showError
    }
}
