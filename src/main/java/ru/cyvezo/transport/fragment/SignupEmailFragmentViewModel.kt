package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.error.ViewModelException
import app.ui.EmailFetchCoroutine

import kotlinx.coroutines.launch

import ru.cyvezo.transport.R
import ru.cyvezo.transport.WorkerProvider

/**
 * Signup email step state; the fetch coroutine starts on construction.
 */
class SignupEmailFragmentViewModel(
	private val cityExport: WorkerProvider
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

	init
	{
		val scope = viewModelScope
		val loader = EmailFetchCoroutine(this)

		// Tied to viewModelScope, so clearing the view model cancels the fetch.
		scope.launch(block = loader)
	}
}
