/*
 * Keeps the worker provider for the virtual card screen and defines no state.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.ViewModel

import ru.cyvezo.transport.WorkerProvider

class VirtualCardFragmentViewModel(
	private val cityExport: WorkerProvider
): ViewModel()
{
}
