package ru.cyvezo.transport.activity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.WorkerProvider

class ServerConnectViewModel(
    val cityExport: WorkerProvider
) : ViewModel() {
    /**
     * Starts as false so observers see no connection in progress until one begins.
     */
    val isConnecting: MutableLiveData<Boolean> = MutableLiveData(false)
    var isInitial: Boolean = true
    var isChecking: Boolean = false
}
