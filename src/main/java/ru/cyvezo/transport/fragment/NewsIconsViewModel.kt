/*
 * Holds one visibility flag that starts false. At construction it runs CheckUnreadNewsCoroutine
 * once, with this view model, in viewModelScope.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.CheckUnreadNewsCoroutine
import kotlinx.coroutines.launch
import ru.cyvezo.transport.WorkerProvider

class NewsIconsViewModel(val cityExport: WorkerProvider): ViewModel() {
    val isVisible:MutableLiveData<Boolean> = MutableLiveData(false)
    init{
        viewModelScope.launch { CheckUnreadNewsCoroutine(this@NewsIconsViewModel).run() }
    }

}
