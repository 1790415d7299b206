/*
 * Holds the state of the signup email-confirmation screen. On creation it starts SignupEmailLoader
 * in viewModelScope. onConfirmEmail starts confirmEmail with the entered code. Both helpers
 * receive this ViewModel itself. The logo fields start at the big registration logo with scales
 * 0.3 and 0.4, and resizeLogo passes these to resizeSignupLogo.
 */
package ru.cyvezo.transport.fragment

import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.error.ViewModelException
import app.ui.SignupEmailLoader
import app.ui.confirmEmail

import kotlinx.coroutines.launch

import ru.cyvezo.transport.R
import ru.cyvezo.transport.WorkerProvider

class SignupConfirmFragmentViewModel(
	val cityExport: WorkerProvider
): ViewModel()
{
	val userData = MutableLiveData<ViewModelException>()

	val isLoading = MutableLiveData(false)
	val isSubmitEnabled = MutableLiveData(false)
	val code = MutableLiveData("")
	val attempts = MutableLiveData(0)
	val logoRes = MutableLiveData(R.drawable.logo_registration_big)
	val logoWidthPercent = MutableLiveData(R.dimen.signupBigLogoWidthPercent)
	val logoScaleSmall = MutableLiveData(0.3f)
	val logoScaleLarge = MutableLiveData(0.4f)
	val isError = MutableLiveData(false)
	val isResendEnabled = MutableLiveData(false)
	/**
	 * Has no initial value, so observers get no callback until something sets it.
	 */
	val timer = MutableLiveData<Int>()

	init
	{
		val scope = viewModelScope
		val loader = SignupEmailLoader(this)

		// Runs once per ViewModel instance. A configuration change keeps the instance, so the load
		// is not repeated.
		scope.launch { loader.load() }
	}

	fun onConfirmEmail(code: String?) {
		// The code may be null and is passed on unchanged.
		viewModelScope.launch { confirmEmail(code, this@SignupConfirmFragmentViewModel) }
	}

	/** Called on every layout pass of the screen; see resizeSignupLogo. */
	fun resizeLogo(logo: ImageView, root: View, scrollView: ScrollView) {
		resizeSignupLogo(logo, root, scrollView, logoScaleSmall, logoScaleLarge)
	}
}
