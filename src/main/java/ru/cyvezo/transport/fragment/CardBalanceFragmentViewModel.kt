/*
 * Decides which sector number, if any, to publish in balanceStatus after a card operation. Only
 * operation statuses 10 and 18 consult nfcReader.callApi, and every other status publishes
 * lastSector directly.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.card.SectorOperationInfo

class CardBalanceFragmentViewModel : ViewModel {
    val cityExport: WorkerProvider;
    /**
     * This stays null until the first check, and it becomes null again when a check clears it.
     */
    val balanceStatus = MutableLiveData<Int?>(null);

    constructor(cityExport : WorkerProvider) {
        this.cityExport = cityExport;
    }

    fun updateOperationDialogShowing(number: String, lastSector: Int, lastSectorResult: SectorOperationInfo) {
        viewModelScope.launch {
            val status = lastSectorResult.operationStatus;
            // Statuses 10 and 18 are checked through nfcReader first
            if (status == 10 || status == 18) {
                val isSuccess = cityExport.nfcReader.callApi(lastSector, number);

                // A failed call, an operationType of 1 or a positive operationId publishes
                // lastSector. For example, status 10 with a successful call, type 2 and
                // operationId 0 gives null, while operationId 5 gives lastSector.
                if (!isSuccess ||
                        lastSectorResult.operationType == 1 ||
                        (lastSectorResult.operationId != null && lastSectorResult.operationId > 0)
                    ) {
                    balanceStatus.value = lastSector;
                } else {
                    balanceStatus.value = null;
                }
            } else {
                balanceStatus.value = lastSector;
            }
        }
    }
}
