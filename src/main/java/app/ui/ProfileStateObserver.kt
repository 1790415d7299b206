/*
 * Feeds values from several view-model sources into the email edit screen, where the type chosen
 * at construction decides how each value is cast and handled. Type 2 expects a ViewModelException,
 * and every other type expects a Boolean, so a mismatched value throws ClassCastException. Most
 * branches act on the parent fragment, which must be a ProfileFragment.
 */
package app.ui

import android.view.View
import androidx.lifecycle.Observer
import app.error.APIException
import app.error.ViewModelException
import app.ui2.EditEmailFragmentOpener
import app.ui2.ProfileFragment
import app.coroutines.CoroutineUtils
import app.prefs.SessionStore
import ru.ps55.omka.R
import app.util.AppHelpers

internal class ProfileStateObserver(
    private val owner: EmailEditFragment,
    private val type: Int
) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        when (type) {
            // Only true fills the field from the stored session email; false leaves the field as
            // it is.
            0 -> {
                val loaded = value as Boolean
                if (loaded) {
                    owner.editEmail.setText(SessionStore.email)
                }
            }
            1 -> {
                val busy = value as Boolean
                // Switches the parent's loading indicator on for true and off for false.
                if (busy) {
                    (owner.requireParentFragment() as ProfileFragment).loadingStart()
                } else {
                    (owner.requireParentFragment() as ProfileFragment).loadingEnd()
                }
            }
            2 -> {
                val error = value as ViewModelException
                // The back step does not stop the handling, so the error below is still reported.
                if (error.onBack) {
                    (owner.requireParentFragment() as ProfileFragment).handleBack()
                }
                val exception = error.exception
                // API status 1 shows the email-busy snackbar, and any other error goes to the
                // parent's general handler.
                if (exception is APIException && exception.statusCode == 1) {
                    (owner.requireParentFragment() as ProfileFragment).showSnackbar(
                        owner.getString(R.string.snackbarErrorEmailBusy)
                    )
                } else {
                    (owner.requireParentFragment() as ProfileFragment).handleError(exception)
                }
            }
            3 -> {
                val updated = value as Boolean
                if (updated) {
                    // The typed email is checked before the email edit screen opens in the
                    // parent's scope.
                    owner.viewModel.checkEmailChanged(owner.editEmail.text.toString())
                    val parent = owner.requireParentFragment() as ProfileFragment
                    val scope = AppHelpers.scope(parent)
                    CoroutineUtils.launch(scope) { EditEmailFragmentOpener(parent).open() }
                }
            }
            4 -> {
                val allowed = value as Boolean
                val scope = AppHelpers.scope(owner)
                // Passes the flag on so the error can be shown or cleared within the owner's
                // scope.
                CoroutineUtils.launch(scope) { ShowEmailErrorCoroutine(owner, allowed)() }
            }
            else -> {
                val changed = value as Boolean
                // Any type above 4 lands here and shows the get-code button only when the value is
                // true.
                owner.getCodeButton.visibility = if (changed) View.VISIBLE else View.GONE
            }
        }
    }
}
