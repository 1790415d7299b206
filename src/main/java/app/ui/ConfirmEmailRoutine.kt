/*
 * Sends a four-character confirmation code through the session worker and sets the view model's
 * flags around the call. Any other code, including null, does nothing. On failure, and only while
 * the scope is still active, it clears the sending flag and turns the exception into a resend
 * prompt, a timer value or a posted error.
 */
package app.ui

import app.util.ViewModelHelpers
import app.coroutines.CoroutineUtils
import app.error.APIException
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.fragment.EmailEditConfirmFragmentViewModel

suspend fun confirmEmailRoutine(code: String?, vm: EmailEditConfirmFragmentViewModel,
    scope: CoroutineScope) {
    try {
        if (code != null && code.length == 4) {
            vm.sending.value = true
                vm.cityExport.getSessionWorker().setProfileEmailConfirm(code)
            vm.loading.value = true
        }
    } catch (exception: Exception) {
        if (CoroutineUtils.isActive(scope.coroutineContext)) {
            vm.sending.value = false
            when {
                exception is APIException && exception.statusCode == 4 -> {
                    vm.resendEnabled.value = true
                }
                // API status codes from 100 to 199 are stored as the timer value as they are, so
                // status 150 sets timer to 150.
                exception is APIException && exception.statusCode in 100..199 -> {
                    vm.timer.value = exception.statusCode
                }
                else -> {
                    vm.codeValid.value = true
                    ViewModelHelpers.postError(exception, true, vm.error)
                }
            }
        }
    }
}
