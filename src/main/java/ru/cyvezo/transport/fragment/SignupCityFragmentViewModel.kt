/*
 * Holds one input-enabled LiveData flag for the signup city screen, starting true.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ru.cyvezo.transport.WorkerProvider

class SignupCityFragmentViewModel(
	private val cityExport: WorkerProvider
): ViewModel()
{
	val isInputEnabled = MutableLiveData(true)
}
