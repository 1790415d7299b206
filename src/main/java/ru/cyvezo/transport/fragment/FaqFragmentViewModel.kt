/*
 * Holds the selected tab, which starts at 8. On creation, inside viewModelScope, it constructs
 * UpdateSupportVisibilityCoroutine with this view model.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.UpdateSupportVisibilityCoroutine
import kotlinx.coroutines.launch
import ru.cyvezo.transport.WorkerProvider

class FaqFragmentViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val selectedTab = MutableLiveData(8)

    init {
        viewModelScope.launch {
            UpdateSupportVisibilityCoroutine(this@FaqFragmentViewModel)
        }
    }
}
