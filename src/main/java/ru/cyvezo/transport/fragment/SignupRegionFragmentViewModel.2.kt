package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ru.cyvezo.transport.WorkerProvider

/**
 * Signup region step; a region counts as selected from the start.
 */
class SignupRegionFragmentViewModel(
	private val cityExport: WorkerProvider
): ViewModel()
{
	val isRegionSelected = MutableLiveData(true)
}
