package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.WorkerProvider

/**
 * Holds only two observable values, starting as not loading and an empty text.
 */
class HomeFragmentViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val loading = MutableLiveData(false);
    val text = MutableLiveData("");


}
