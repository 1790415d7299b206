/*
 * Runs an email confirmation request in a coroutine and maps its outcome onto the sign-up view
 * model's LiveData flags. Success marks loading; failures either raise isError, store a status in
 * timer, or re-enable resending and post the error.
 */
package app.ui

import app.util.ViewModelHelpers
import app.coroutines.CoroutineUtils
import app.error.APIException
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.fragment.SignupConfirmFragmentViewModel

suspend fun CoroutineScope.confirmEmail(email: String?, viewModel: SignupConfirmFragmentViewModel) {
	try {
		// Only a value exactly four characters long goes on. Null or any other length returns
		// without touching the view model.
		if (email == null || email.length != 4) return
		viewModel.isSubmitEnabled.value = true
		viewModel.isResendEnabled.value = false
		val api = viewModel.cityExport.cardWorker
		api.changePassword(email)
		viewModel.isLoading.value = true
	} catch (e: Exception)
	{
		if (CoroutineUtils.isActive(this.coroutineContext)) {
			viewModel.isSubmitEnabled.value = false
			// Status 4 only raises isError. Resend stays disabled.
			if (e is APIException && e.statusCode == 4) {
				viewModel.isError.setValue(true)
			} else if (e is APIException) {
				val statusCode = e.statusCode
				// 100 until 200 covers 100..199. For example, 150 is stored in timer, while 404
				// re-enables resend and posts the error.
				val notWaiting = statusCode !in 100 until 200
				if (notWaiting) {
					viewModel.isResendEnabled.value = true
					val userData = viewModel.userData
					ViewModelHelpers.postError(e, true, userData)
				} else {
					viewModel.timer.value = statusCode
				}
			} else {
				viewModel.isResendEnabled.value = true
				val userData = viewModel.userData
				ViewModelHelpers.postError(e, true, userData)
			}
		}
	}
}
