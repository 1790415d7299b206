/*
 * Holds the WorkerProvider for the transport card screen and has no other state.
 */
package ru.cyvezo.transport.activity

import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.WorkerProvider

class TransportCardFragmentViewModel(
    val cityExport: WorkerProvider,
) : ViewModel()
