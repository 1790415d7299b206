/*
 * Looks up a card's options and per-sector states, joins them into check results by sector, and
 * derives an operation status for sectors that have an active operation or the sync flag.
 * cardProcessing runs these calls one after another in viewModelScope, sets loading around the
 * work and, on success, publishes sectorInfo before cardResults. checkCardNumber sets lengthValid
 * and lengthInvalid from the typed text and the feature settings. The constructor runs it once
 * with empty text to set starting values.
 */
package ru.cyvezo.transport.fragment

import app.util.ViewModelHelpers
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.error.APIException
import app.error.ViewModelException
import app.prefs.FeatureFlags
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import java.util.regex.Pattern
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem

class CardNumberFragmentViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val cardResults = MutableLiveData<HashMap<Int, CardCheckResult>>()
    val sectorInfo = MutableLiveData<HashMap<Int, SectorOperationInfo>>()
    val paymethods = MutableLiveData<List<PaymethodItem>>(emptyList())
    val lengthValid = MutableLiveData(false)
    val lengthInvalid = MutableLiveData(false)
    val error = MutableLiveData<ViewModelException>()
    val loading = MutableLiveData(false)

    init {
        // Empty text skips the length test, so lengthValid starts as whether a card mask is
        // configured and lengthInvalid starts false.
        checkCardNumber("")
    }

    fun cardProcessing(number: String) {
        viewModelScope.launch {
            try {
                loading.value = true
                val cardOptions = cityExport.apiWorker.getCardOptions(number)
                val states = cityExport.apiWorker.getCardStates(number)
                val cardCheckResults = HashMap<Int, CardCheckResult>()
                // Only sectors present in states get a result, and cardOptions[sector] may be
                // null. A null state throws on !! and sends the whole load to the catch below.
                states.forEach { (sector, cardState) ->
                    cardCheckResults[sector] = CardCheckResult(cardState!!, cardOptions[sector])
                }
                val results2 = HashMap<Int, SectorOperationInfo>()
                cardCheckResults.forEach { (sector, result) ->
                    val op = result.options?.activeOperation
                    // Sectors with neither an active operation nor sync == 1 are left out of
                    // results2.
                    if (op != null || result.options?.sync == 1) {
                        // The operation is fetched only for a positive id, so a null, zero or
                        // negative id gives a null notification.
                        val notification = op?.id?.let { operationId ->
                            if (operationId > 0) {
                                // a failed lookup leaves the sector without operation details
                                try {
                                    cityExport.notificationWorker.getOperation(operationId)
                                } catch (ignore: Exception) {
                                    null
                                }
                            } else null
                        }
                        // sync == 1 wins over any notification and gives 18. Otherwise a
                        // notification status of 2 or 3 is passed through, and anything else gives
                        // 17. For example, sync 0 with notification status 5 gives 17.
                        val status = when {
                            result.options?.sync == 1 -> 18
                            notification != null
                                    && (notification.status == 2 || notification.status == 3)
                            -> {
                                notification.status
                            }
                            else -> 17
                        }
                        results2[sector] = SectorOperationInfo(status, op?.id, notification?.type)
                    }
                }
                // Payment methods load only with the first flag on and the second off. A failure
                // gives an empty list rather than an error, and with the flags otherwise
                // paymethods keeps its earlier value.
                if (FeatureFlags.isCardPurchase1() && !FeatureFlags.isCardPurchase0()) {
                    paymethods.value = try {
                        cityExport.settingsWorker.getPaymethods()
                    } catch (ignore: Exception) {
                        listOf()
                    }
                }
                // Because sectorInfo is set first, an observer of cardResults already sees the
                // matching sectorInfo.
                sectorInfo.value = results2
                cardResults.value = cardCheckResults
                loading.value = false
            } catch (e: Exception) {
                // Loading is reset on failure as well as after results are published.
                loading.value = false
                // Cancellation also arrives here as an exception. isActive is then false, so no
                // error is posted for it.
                if (e is APIException) {
                    if (isActive) ViewModelHelpers.postError(e, false, error)
                } else {
                    // Any failure other than an APIException is reported as an HTTP 500
                    // APIException.
                    if (isActive) error.value = ViewModelException(APIException(HttpURLConnection.HTTP_INTERNAL_ERROR), false)
                }
            }
        }
    }

    fun checkCardNumber(s: String) {
        if (s.isNotEmpty()) {
            val cardNumbers = FeatureFlags.cardNumbers
            // All whitespace is removed before the length is counted, so "1234 5678" has length 8.
            val pat = Pattern.compile("\\s+")
            val mat = pat.matcher(s)
            val s2 = mat.replaceAll("")
            if (cardNumbers.contains(s2.length)) {
                lengthValid.value = false
                lengthInvalid.value = true
                return
            }
        }
        // This is true only when features is non-null and cardMask is non-empty. A null features
        // throws on !! and yields false.
        lengthValid.value = try {
            !(FeatureFlags.features!!.cardMask ?: listOf()).isEmpty()
        } catch (ignore: Exception) { false }
        lengthInvalid.value = false
    }
}
