/*
 * Holds the error, app list and loading state for a device list. On creation it launches
 * UpdateAppsListCoroutine for this view model with flag true, and removeApp launches
 * deleteAppCoroutine with the app's id.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.error.ViewModelException
import app.ui.UpdateAppsListCoroutine
import app.ui.deleteAppCoroutine
import kotlinx.coroutines.launch
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.app.AppItem

class DeviceListFragmentViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val error = MutableLiveData<ViewModelException>()
    val apps = MutableLiveData<List<AppItem>>()
    /**
     * This starts true because the list refresh is launched from init.
     */
    val loading = MutableLiveData(true)

    init {
        viewModelScope.launch {
            with(UpdateAppsListCoroutine(this@DeviceListFragmentViewModel, true)) { update() }
        }
    }

    fun removeApp(app: AppItem) {
        // Only the app's id is handed to the delete routine.
        viewModelScope.launch { deleteAppCoroutine(this@DeviceListFragmentViewModel, app.id) }
    }
}
