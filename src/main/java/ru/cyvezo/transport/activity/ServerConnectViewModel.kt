package ru.cyvezo.transport.activity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui2.ConnectionCheckContinuation
import kotlinx.coroutines.launch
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

    /**
     * Whether the server answered the last check; posted by the polling loop that connect starts.
     */
    val isConnected: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Set by the host activity while it is paused.
     */
    var paused: Boolean = false

    /**
     * Starts polling the server in this model's scope; while a poll is running another call does
     * nothing.
     */
    fun connect() {
        if (isConnecting.value == true) return
        isConnecting.value = true
        viewModelScope.launch {
            ConnectionCheckContinuation(this@ServerConnectViewModel).invoke()
        }
    }
}
