/*
 * Loads the services list from cityExport.mapsWorker on viewModelScope and publishes it, with
 * loading true while the request runs. Failures empty the list and pass a ViewModelException
 * through uiState.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.error.ViewModelException
import app.prefs.FeatureFlags
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.service.ServiceItem

class ServicesViewModel(private val cityExport: WorkerProvider) : ViewModel() {
    val uiState = MutableLiveData<ViewModelException?>()
    val services: MutableLiveData<List<ServiceItem>> = MutableLiveData(listOf())

    val loading = MutableLiveData(false)

    fun updateServicesList() {
        viewModelScope.launch {
            try {
                loading.value = true

                // When offline or with services disabled, no request is made and the list is set
                // empty.
                if(!App.isOnline || !FeatureFlags.isServicesEnabled()) services.value = listOf()
                else{
                    services.value = cityExport.mapsWorker.getServices()
                }

                loading.value = false
            }catch (e: Exception){
                // After cancellation nothing is updated.
                if (!this.coroutineContext.isActive) return@launch

                loading.value = false
                services.value = listOf()
                uiState.value = ViewModelException(e, false)

                // The error is set and then cleared right away, so an observer that attaches later
                // gets null instead of a stale error.
                uiState.value = null
            }
        }
    }
}
