/*
 * Holds the observable state for a card-attach screen, and turns on NFC foreground dispatch for
 * the current activity as soon as the view model is built. The class is open, and
 * CardNfcFragmentViewModel extends it and inherits these LiveData holders.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.error.ViewModelException
import app.prefs.MifareReader.NfcHelper
import repository.CardOperationsApi
import ru.cyvezo.transport.App
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem

open class AttachCardFragmentViewModel : ViewModel {
    val cityExport: WorkerProvider;

    /**
     * stage and errorCode are fixed read-only values, and nothing here changes them.
     */
    val stage: Int = 1;
    val errorCode: Int = -2;

    val attachResult = MutableLiveData<ViewModelException>();
    val paymethods = MutableLiveData<List<PaymethodItem>>(emptyList());
    val progress = MutableLiveData<Int>();
    val checkResults = MutableLiveData<HashMap<Int, CardCheckResult>>();
    val sectorInfos = MutableLiveData<HashMap<Int, SectorOperationInfo>>();
    val selectedSector = MutableLiveData<Int>();
    val cardData = MutableLiveData<CardOperationsApi>()

    constructor(cityExport : WorkerProvider) {
        this.cityExport = cityExport;

        // Errors while setting up NFC are ignored
        try {
            // If there is no current activity, !! throws, and the catch below leaves the view
            // model built without NFC dispatch.
            val appActivity = App.currentActivity!!;
            NfcHelper.enableForegroundDispatch(appActivity);
        } catch (error: Exception) {}
    }
}
