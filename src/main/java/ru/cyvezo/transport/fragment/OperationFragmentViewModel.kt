/*
 * Backs an operation details screen. loadDetails launches OperationInfoCoroutine with this
 * ViewModel and the id, so the coroutine has access to operation, details and loading.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.OperationInfoCoroutine
import kotlinx.coroutines.launch
import app.error.ViewModelException
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.operation.OperationItem

class OperationFragmentViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val operation = MutableLiveData<OperationItem?>()
    /**
     * details holds a ViewModelException, not operation data.
     */
    val details = MutableLiveData<ViewModelException>()
    val loading = MutableLiveData(false)

    /** Fetches the operation with this id into operation. */
    fun loadDetails(operationId: Int) {
        viewModelScope.launch { OperationInfoCoroutine(this@OperationFragmentViewModel, operationId)() }
    }
}
