/*
 * Tracks the biometric and PIN choices made during signup. On creation it asks BiometricManager
 * whether biometric authentication can be used.
 */
package ru.cyvezo.transport.fragment

import androidx.biometric.BiometricManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ru.cyvezo.transport.App
import ru.cyvezo.transport.WorkerProvider

class SignupSecureFragmentViewModel(
	private val cityExport: WorkerProvider
): ViewModel()
{
	val isBiometricAvailable = MutableLiveData(false)
	val isBiometricReady = MutableLiveData(false)
	val isBiometricEnabled = MutableLiveData(false)
	val isPinEnabled = MutableLiveData(false)

	/**
	 * These setters only update the LiveData values.
	 */
	fun saveIsBiometricEnabled(enabled: Boolean) { isBiometricEnabled.value = enabled }

	fun saveIsPinEnabled(enabled: Boolean) { isPinEnabled.value = enabled }

	init
	{
		isBiometricAvailable.value = true
		// Ready only on BIOMETRIC_SUCCESS. Available becomes false only when there is no hardware,
		// so with no fingerprint enrolled it is available but not ready.
		isBiometricReady.value = BiometricManager.from(App.context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
		if (BiometricManager.from(App.context).canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) isBiometricAvailable.value = false
	}
}
