package ru.cyvezo.transport.fragment

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.CardProcessingCoroutine2
import app.ui.notifyWaitingOperation
import app.error.ViewModelException
import app.prefs.MifareReader.NfcHelper
import kotlinx.coroutines.launch
import repository.CardOperationsApi
import ru.cyvezo.transport.App
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem

/**
 * Same card-attach state as the attach view model, plus purchase mode and a message, both starting
 * at false and an empty string.
 */
class CardNfcFragmentViewModel : ViewModel {
    val cityExport: WorkerProvider;

    val stage: Int = 1;
    val errorCode: Int = -2;

    val attachResult = MutableLiveData<ViewModelException>();
    val paymethods = MutableLiveData<List<PaymethodItem>>(emptyList());
    val progress = MutableLiveData<Int>();
    val checkResults = MutableLiveData<HashMap<Int, CardCheckResult>>();
    val sectorInfos = MutableLiveData<HashMap<Int, SectorOperationInfo>>();
    val selectedSector = MutableLiveData<Int>();
    val cardData = MutableLiveData<CardOperationsApi>();
    /**
     * Starts false, so the screen behaves as non-purchase until this is set.
     */
    val isCardPurchase = MutableLiveData(false);
    val message = MutableLiveData("");

    constructor(cityExport : WorkerProvider) {
        this.cityExport = cityExport;

        // Errors while setting up NFC are ignored
        try {
            // Throws when no activity is current; the catch below then skips enabling dispatch
            // rather than failing construction.
            val appActivity = App.currentActivity!!;
            NfcHelper.enableForegroundDispatch(appActivity);
        } catch (error: Exception) {}
    }

    /**
     * Reads the tapped card from the NFC intent and publishes the results through the LiveData
     * above.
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
