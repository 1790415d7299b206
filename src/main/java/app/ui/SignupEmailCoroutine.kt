/*
 * Checks an email address against the platform email pattern. If it matches, it starts login
 * through the card worker and sets view-model flags around the call.
 */
package app.ui

import android.util.Patterns
import app.coroutines.CoroutineUtils
import app.prefs.Logging
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.fragment.SignupEmailFragmentViewModel

suspend fun CoroutineScope.signupEmail(email: String, model: SignupEmailFragmentViewModel) {
    Logging.log("SignupEmail", "start signup", false)

    try {
        model.isError.value = !Patterns.EMAIL_ADDRESS.matcher(email).matches()
        // If the format is invalid, it returns with isError true, without changing the button or
        // calling login.
        if (model.isError.value == true) {
            return
        }
        Logging.log("SignupEmail", "format ok", false)

        model.isAgreed.value = true
        model.buttonEnabled.value = false
        model.cityExport.cardWorker.login(email)
        model.isEmailValid.value = true

    } catch (e: Exception) {
        // On a failure other than cancellation, it restores buttonEnabled and isAgreed to their
        // values from before the call, then posts the error.
        if (CoroutineUtils.isActive(coroutineContext)) {
            model.buttonEnabled.value = true
            model.isAgreed.value = false
            app.util.ViewModelHelpers.postError(e, false, model.userData)
        }
    }
}
