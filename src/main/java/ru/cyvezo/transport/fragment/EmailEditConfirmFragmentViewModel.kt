package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.error.ViewModelException
import ru.cyvezo.transport.WorkerProvider

/**
 * Only holds state; the screen drives the timer, the resend button and code validation through
 * these fields.
 */
class EmailEditConfirmFragmentViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val error = MutableLiveData<ViewModelException>()
    val loading = MutableLiveData(false)
    val sending = MutableLiveData(false)
    val resendEnabled = MutableLiveData(false)
    val codeValid = MutableLiveData(false)
    val timer = MutableLiveData<Int>()

}
