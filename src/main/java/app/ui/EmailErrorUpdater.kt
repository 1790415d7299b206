/*
 * Shows or clears the email error text on FeedbackFragment's email field and switches error
 * display to match hasError.
 */
package app.ui

import ru.ps55.omka.R
import ui.FeedbackFragment

internal class EmailErrorUpdater(
    private val f: FeedbackFragment,
    private val hasError: Boolean) {
    fun update() {
        f.emailLayout.error = if (hasError) f.getString(R.string.emailErrorText) else null
        f.emailLayout.isErrorEnabled = hasError
    }
}
