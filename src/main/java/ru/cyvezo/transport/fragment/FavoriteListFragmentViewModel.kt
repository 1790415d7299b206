/*
 * Holds only the worker provider and adds no state of its own.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.WorkerProvider

class FavoriteListFragmentViewModel(val cityExport: WorkerProvider) : ViewModel()
