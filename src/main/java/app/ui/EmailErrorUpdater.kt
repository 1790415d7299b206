package app.ui

import ru.ps55.omka.R

internal class EmailErrorUpdater(
    private val f: FeedbackFragment,
    private val hasError: Boolean) {
    /**
     * Disabling the error when there is none removes the error line too.
     */
    fun update() {
        f.emailInputLayout.error = if (hasError) f.getString(R.string.emailErrorText) else null
        f.emailInputLayout.isErrorEnabled = hasError
    }
}
