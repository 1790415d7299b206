/*
 * Backs a payment method list. loading starts true, and init at once launches UpdatePaymethodsTask
 * with the coroutine scope, this ViewModel and true, so the update begins as soon as the ViewModel
 * is built.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.error.ViewModelException
import app.ui.UpdatePaymethodsTask
import kotlinx.coroutines.launch
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem

class PaymethodListFragmentViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val details = MutableLiveData<ViewModelException>()
    val loading = MutableLiveData(true)
    val paymethods = MutableLiveData<List<PaymethodItem>?>()

    init {
        viewModelScope.launch {
            UpdatePaymethodsTask(this, this@PaymethodListFragmentViewModel, true).run()
        }
    }
}
