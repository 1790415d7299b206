package ru.cyvezo.transport.fragment

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.processWaitingOperation
import kotlinx.coroutines.launch
import ru.cyvezo.transport.WorkerProvider

/**
 * Holds only two observable values, starting as not loading and an empty text.
 */
class HomeFragmentViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val loading = MutableLiveData(false);
    val text = MutableLiveData("");

    /** Checks in the background whether the card's operation waits to be written; text and loading get the result. */
    fun loadWaitingOperation(cardNumber: String, operationId: Int?, context: Context) {
        viewModelScope.launch { processWaitingOperation(this@HomeFragmentViewModel, cardNumber, operationId, context) }
    }
}
