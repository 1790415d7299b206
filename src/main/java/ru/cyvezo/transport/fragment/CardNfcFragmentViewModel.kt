package ru.cyvezo.transport.fragment

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.ui.CardProcessingCoroutine2
import app.ui.notifyWaitingOperation
import kotlinx.coroutines.launch
import ru.cyvezo.transport.WorkerProvider

/**
 * Same card-attach state as the attach view model, plus purchase mode and a message, both starting
 * at false and an empty string.
 */
class CardNfcFragmentViewModel : AttachCardFragmentViewModel {
    /**
     * Starts false, so the screen behaves as non-purchase until this is set.
     */
    val isCardPurchase = MutableLiveData(false);
    val message = MutableLiveData("");

    constructor(cityExport : WorkerProvider) : super(cityExport)

    /**
     * Reads the tapped card from the NFC intent and publishes the results through the inherited
     * LiveData.
     */
    fun handleIntent(intent: Intent) {
        viewModelScope.launch {
            CardProcessingCoroutine2(this@CardNfcFragmentViewModel, intent)()
        }
    }

    /** Checks in the background whether the card's operation waits to be written; message and isCardPurchase get the result. */
    fun loadWaitingOperation(cardNumber: String, operationId: Int?, context: Context) {
        viewModelScope.launch { notifyWaitingOperation(this@CardNfcFragmentViewModel, cardNumber, operationId, context) }
    }
}
