/*
 * Holds the error, loading, sending, resend, code-validity and timer state for confirming an
 * emailed code. confirm hands the code, this view model and the launched scope to
 * confirmEmailRoutine.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.confirmEmailRoutine
import kotlinx.coroutines.launch
import app.error.ViewModelException
import ru.cyvezo.transport.WorkerProvider

class EmailEditConfirmFragmentViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val error = MutableLiveData<ViewModelException>()
    val loading = MutableLiveData(false)
    val sending = MutableLiveData(false)
    val resendEnabled = MutableLiveData(false)
    val codeValid = MutableLiveData(false)
    val timer = MutableLiveData<Int>()

    fun confirm(code: String?) {
        // Work the routine launches in the passed scope is a child of viewModelScope, so it is
        // cancelled along with the view model.
        viewModelScope.launch { confirmEmailRoutine(code, this@EmailEditConfirmFragmentViewModel, this) }
    }

}
