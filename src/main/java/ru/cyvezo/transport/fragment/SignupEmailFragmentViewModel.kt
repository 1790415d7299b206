/*
 * Holds the state of the first signup step, where the email is entered. On creation it starts
 * EmailFetchCoroutine in viewModelScope. submitSignupFirstStep starts signupEmail with the given
 * address. Both helpers receive this ViewModel. Logo scaling goes through resizeSignupLogo with
 * the 0.3 and 0.4 scales held here.
 */
package ru.cyvezo.transport.fragment

import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.error.ViewModelException
import app.ui.EmailFetchCoroutine
import app.ui.signupEmail

import kotlinx.coroutines.launch

import ru.cyvezo.transport.R
import ru.cyvezo.transport.WorkerProvider

class SignupEmailFragmentViewModel(
	val cityExport: WorkerProvider
): ViewModel()
{
	val isEmailValid = MutableLiveData(false)
	val userData = MutableLiveData<ViewModelException>()

	val isSubmitEnabled = MutableLiveData(false)
	val isAgreed = MutableLiveData(false)
	val isVerified = MutableLiveData(false)
	val email = MutableLiveData("")
	val attempts = MutableLiveData(0)
	val logoRes = MutableLiveData(R.drawable.logo_registration_big)
	val logoWidthPercent = MutableLiveData(R.dimen.signupBigLogoWidthPercent)
	val logoScaleSmall = MutableLiveData(0.3f)
	val logoScaleLarge = MutableLiveData(0.4f)
	val isError = MutableLiveData(false)
	val loading = MutableLiveData(false)
	/**
	 * Starts true, unlike isSubmitEnabled, which starts false.
	 */
	val buttonEnabled = MutableLiveData(true)

	init
	{
		val scope = viewModelScope
		val loader = EmailFetchCoroutine(this)

		scope.launch { loader.run() }
	}

	/**
	 * Both setters assign value directly, so they must be called on the main thread.
	 */
	fun setEmailIsVerified(verified: Boolean) { isVerified.value = verified }

	fun setEmailIsError(error: Boolean) { isError.value = error }

	fun submitSignupFirstStep(email: String) {
		// Uses the email argument, not the email LiveData, so the caller chooses what is
		// submitted.
		viewModelScope.launch { signupEmail(email, this@SignupEmailFragmentViewModel) }
	}

	/** Called on every layout pass of the screen; see resizeSignupLogo. */
	fun resizeLogo(logo: ImageView, root: View, scrollView: ScrollView) {
		resizeSignupLogo(logo, root, scrollView, logoScaleSmall, logoScaleLarge)
	}
}
