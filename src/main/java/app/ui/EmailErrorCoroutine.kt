/*
 * Shows the email error text on the signup fragment's input layout when showError is true, and
 * clears and disables it otherwise.
 */
package app.ui

import ru.ps55.omka.R

class EmailErrorCoroutine(private val fragment: SignupEmailFragment, private val showError: Boolean) {

    fun execute() {

        fragment.mailInputLayout.error = if (showError) fragment.getString(R.string.emailErrorText) else null
        fragment.mailInputLayout.isErrorEnabled = showError

    }

}
