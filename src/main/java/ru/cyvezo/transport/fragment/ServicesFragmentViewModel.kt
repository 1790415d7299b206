/*
 * Holds a WorkerProvider and declares no members of its own.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.WorkerProvider

class ServicesFragmentViewModel(private val cityExport: WorkerProvider): ViewModel() {

}
