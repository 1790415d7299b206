/*
 * Runs one check of the card identified by vid against a VirtualCardViewModel. It turns the card
 * manager's per-sector results into SectorOperationInfo entries, then publishes those, the raw
 * results and optionally the payment methods into the model's observable values. The execute
 * extension marks the model busy, waits for an idle session, checks the cards and derives a status
 * for each sector. Any exception from that main block is captured and reported through
 * restoreState, and a few APIException status codes are handled separately. Afterwards, whether or
 * not it failed, vid is removed from App.loadedCardIds, every published value is reset, and card
 * info, shortcuts and widgets are refreshed.
 */
package app.ui

import android.content.Context
import app.util.ViewModelHelpers
import app.coroutines.CoroutineUtils
import app.error.APIException
import app.error.ViewModelException
import app.prefs.FeatureFlags
import app.prefs.Logging
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.fragment.VirtualCardViewModel

class CardProcessingCoroutine(
    private val model: VirtualCardViewModel,
    private val vid: String,
    private val context: Context
) {

    /**
     * The exception is stored in error instead of being rethrown, so the reset steps further down
     * run after both success and failure.
     */
    suspend fun CoroutineScope.execute() {
        var error: Exception? = null
        try {
            model.restoreEnabled.value = true
            model.restoreInProgress = true

            App.state.markCardLoaded(vid)

            // profilesInProgress is raised only after awaitIdleSession returns, while the restore
            // flags above are already set during the wait.
            model.awaitIdleSession()
            model.profilesInProgress = true

            val cardManager = model.cardWorkerProvider.getApiWorker().getCardManager()
            model.cardIssueState.value = cardManager
            Logging.log("VCIPURSE", "START CHECK | ${cardManager != null}", false)

            val cardResults = cardManager.checkCards(vid).also {
                Logging.log("VCIPURSE", "START CHECK COMPLETE", false)
            }

            // Each sector whose sync result reports imagePresence gets an asynchronous reader call
            // before any statuses are derived.
            cardResults.forEach { (sector, result) ->
                result.syncResult?.takeIf { it.imagePresence }?.also {
                    model.cardWorkerProvider.getNfcReader().callApiAsync(sector, it.number)
                }
            }

            // Sectors without a status are left out of the result map
            val results = cardResults.mapNotNull { (sector, result) ->
                var syncStatus: Int? = null
                var syncOper: Int? = null
                var operType: Int? = null

                // Only the first matching branch runs. For example, a sector with a non-null
                // syncResult whose imagePresence is false gets no status and is dropped, even if
                // options.sync is 1.
                when {
                    result.syncResult != null -> {
                        if (result.syncResult.imagePresence) {
                            syncStatus = 1
                            syncOper = result.syncOperation
                            model.cardWorkerProvider.getNfcReader().callApiAsync(sector, result.syncResult.number)
                        }
                    }
                    // Both options branches exclude syncError 9 and 10, so those two errors fall
                    // through to the last branch whatever the options say.
                    result.syncError != 9 &&
                    result.syncError != 10 &&
                    result.options != null &&
                    result.options!!.sync == 1 -> {
                        val operation = result.options!!.activeOperation
                        syncStatus = 18
                        syncOper = operation?.id
                        if (operation != null && operation.id > 0) {
                            // A failed or null operation lookup is swallowed here, which leaves
                            // operType null while syncStatus stays 18.
                            try {
                                operType = model.cardWorkerProvider.getNotificationWorker().getOperation(operation.id)!!.type
                            } catch (_: Exception) {
                            }
                        }
                    }
                    result.syncError != 9 &&
                    result.syncError != 10 &&
                    result.options != null &&
                    result.options!!.sync == 0 &&
                    result.options!!.activeOperation != null -> {
                        syncOper = result.options!!.activeOperation!!.id
                        // Worked cases: an id of 0 gives status 17 with syncOper 0. An id of 5
                        // whose looked-up status is 3 gives status 3. Any other status, or a
                        // failed lookup, gives 17.
                        if (syncOper > 0) {
                            try {
                                val operation = model.cardWorkerProvider.getNotificationWorker().getOperation(syncOper)!!
                                operType = operation.type
                                syncStatus = if (operation.status == 2 || operation.status == 3) {
                                    operation.status
                                } else {
                                    17
                                }
                            } catch (_: Exception) {
                                syncStatus = 17
                            }
                        } else {
                            syncStatus = 17
                        }
                    }
                    // A sector with sync 0, no active operation and an error other than 9 or 10
                    // matches no branch, so it is left out.
                    result.syncError == 9 || result.syncError == 10 -> {
                        syncStatus = result.syncError
                        syncOper = result.options?.activeOperation?.id
                    }
                }

                if (syncStatus != null) {
                    sector to SectorOperationInfo(syncStatus, syncOper, operType)
                } else {
                    null
                }
            }

            // Payment methods load only when flag 1 is on and flags 0 and 2 are off. If the load
            // fails, an empty list is published instead of aborting the check.
            if (FeatureFlags.isCardPurchase1() && !FeatureFlags.isCardPurchase0() && !FeatureFlags.isCardPurchase2()) {
                model.payMethods.value = try {
                    model.cardWorkerProvider.getSettingsWorker().getPaymethods()
                } catch (_: Exception) {
                    emptyList()
                }
            }

            // associate keeps the last pair if the same sector appears more than once.
            model.sectorOperations.value = results.associate { it.first to it.second }
            model.cardCheckResults.value = cardResults
        } catch (ex: Exception) {
            error = ex
        }

        if (error != null) {
            model.restoreEnabled.value = false
            Logging.log("VCIPURSE", "CHECK ERROR", false)

            if (model.restoreInProgress) {
                var ignoreError = false
                if (error is APIException) {
                    val statusCode = error.statusCode
                    // Code -21 is replaced by a ViewModelException wrapping APIException(500), and
                    // the other listed codes post the original error. All of them skip the generic
                    // error path below.
                    if (statusCode == -21 || statusCode == -22 || statusCode == -20 || statusCode == -23 || statusCode == 1) {
                        if (statusCode == -21) {
                            model.restoreState.value = ViewModelException(APIException(500), false)
                        } else {
                            ViewModelHelpers.postError(error, false, model.restoreState)
                        }
                        ignoreError = true
                    }
                }
                if (!ignoreError) {
                    Logging.log("VCIPURSE", "ERROR", false)
                    // Generic errors are posted only while the coroutine context is still active,
                    // so a cancelled run posts nothing.
                    if (CoroutineUtils.isActive(coroutineContext)) {
                        ViewModelHelpers.postError(error, false, model.restoreState)
                    }
                }
            }
        }

        // The removal runs under a lock on App.state, and any exception it throws is ignored.
        synchronized(App.state) {
            try {
                App.loadedCardIds.remove(vid)
            } catch (_: Exception) {
            }
        }
        // Every published value is cleared right after being set, including any error just posted
        // to restoreState.
        model.restoreInProgress = false
        model.restoreState.value = null
        model.cardCheckResults.value = null
        model.sectorOperations.value = null
        model.payMethods.value = null
        model.cardIssueState.value = null
        model.restoreEnabled.value = false
        model.profilesInProgress = false
        model.updateCardsInfo(true)
        // initShortcuts and getCardVisualInfo share one try, so a failure in the first skips the
        // second.
        try {
            model.initShortcuts()
            model.cardWorkerProvider.getVirtualCardWorker().getCardVisualInfo(vid)
        } catch (_: Exception) {
        }
        try {
            App.state.sendWidgetUpdates()
        } catch (_: Exception) {
        }
    }
}
