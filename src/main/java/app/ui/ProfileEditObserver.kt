/*
 * Handles changes on one of NameFragment's observed values, with the branch number fixed at
 * construction choosing how the untyped value is cast and handled. The branches toggle the save
 * button, prefill the name fields from the session, report loading to the parent ProfileFragment,
 * forward errors, and navigate back after a successful update.
 */
package app.ui

import android.view.View
import androidx.lifecycle.Observer
import app.error.ViewModelException
import app.prefs.Logging
import app.prefs.SessionStore
import app.ui2.ProfileFragment

class ProfileEditObserver(
    private val owner: NameFragment,
    private val branch: Int
) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        when (this.branch) {
            0 -> {
                // Each branch casts the value without a check, so a value of another type throws
                // ClassCastException.
                val visible = value as Boolean
                owner.buttonSave.visibility = if (visible) View.VISIBLE else View.GONE
            }
            1 -> {
                val withPrefill = value as Boolean
                if (withPrefill) {
                    owner.editFirstName.setText(SessionStore.session.getFirstName())
                    owner.editLastName.setText(SessionStore.session.getLastName())
                }
            }
            2 -> {
                val loading = value as Boolean
                if (loading) {
                    (owner.requireParentFragment() as ProfileFragment).loadingStart()
                } else {
                    // When loading ends, the current text of both fields goes to checkChanged
                    // before the parent hides its loading indicator.
                    owner.viewModel.checkChanged(owner.editFirstName.text.toString(), owner.editLastName.text.toString())
                    (owner.requireParentFragment() as ProfileFragment).loadingEnd()
                }
            }
            3 -> {
                val exc = value as ViewModelException
                // When the exception asks to leave the screen, handleBack runs before handleError.
                if (exc.onBack) (owner.requireParentFragment() as ProfileFragment).handleBack()
                (owner.requireParentFragment() as ProfileFragment).handleError(exc.exception)
            }
            else -> {
                val success = value as Boolean
                Logging.logger.log("UpdateProfile", success.toString(), false)
                if (success) (owner.requireParentFragment() as ProfileFragment).handleBack()
            }
        }
    }
}
