/*
 * Runs one NFC card scan for the attach-card screen: it parses the card from the intent, checks
 * every sector, derives a status and operation for each sector, optionally loads payment methods,
 * and publishes the results through the view model's fields. The view model is both input and
 * output. Progress starts at model.stage and moves to errorCode or 0 only when something throws.
 * Operation lookups and payment-method loading catch their own failures, so only the other calls
 * in the block reach the outer handler.
 */
package app.ui

import android.content.Intent
import app.util.AppHelpers
import app.util.ViewModelHelpers
import app.coroutines.CoroutineUtils
import app.error.APIException
import app.prefs.FeatureFlags
import repository.CardOperationsApi
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.fragment.AttachCardFragmentViewModel
import ru.cyvezo.transport.fragment.CardNfcFragmentViewModel
import kotlin.coroutines.coroutineContext

/**
 * Keeps no state beyond the view model and the intent, which invoke reads and writes.
 */
class CardProcessingCoroutine2(private val model: AttachCardFragmentViewModel, private val intent: Intent) {
        suspend operator fun invoke() {
            // isCardPurchase is reset only when the model is a CardNfcFragmentViewModel; the safe
            // cast makes other models skip it.
            model.progress.value = model.stage
            (model as? CardNfcFragmentViewModel)?.isCardPurchase?.value = false
            var cardModel: CardOperationsApi?
            try {
                cardModel = model.cityExport.apiWorker.parseCardFromIntent(intent) // Считывание данных с карты
                model.cardData.value = cardModel
                val cardCheckResults = cardModel.checkCards()

                // For each sector whose sync result reports an image, this starts an async call
                // with the sector and the result's number.
                cardCheckResults.forEach { (sector, cardCheckResult) ->
                    cardCheckResult.syncResult?.imagePresence?.takeIf { it }?.let {
                        model.cityExport.nfcReader.callApiAsync(sector, cardCheckResult.syncResult!!.number)
                    }
                }

                // A sector gets an entry only if it ends the loop with a non-null status; for
                // example, a sector with a sync result but no image gets none.
                val pendingTariffOperations = HashMap<Int, SectorOperationInfo>()
                cardCheckResults.forEach { (sector, cardCheckResult) ->
                    var status: Int? = null
                    var operationId: Int? = null
                    var operationType: Int? = null
                    if (cardCheckResult.syncResult == null) {
                        // Sync errors 9 and 10 are copied straight into the status, while any
                        // other error, or none, is decided by options.sync.
                        if (cardCheckResult.syncError != 9 && cardCheckResult.syncError != 10) {
                            // A sync value of 1 gives status 18 with the active operation id. The
                            // type is fetched only for ids above 0 and stays null if the lookup
                            // throws.
                            if (cardCheckResult.options?.sync == 1) {
                                val activeOperationId = cardCheckResult.options?.activeOperation?.id
                                status = 18
                                operationId = activeOperationId
                                if (activeOperationId != null && activeOperationId > 0) {
                                    // Загрузка информации об активной операции
                                    operationType = try {
                                        model.cityExport.notificationWorker.getOperation(cardCheckResult.options!!.activeOperation!!.id)!!.type
                                    } catch (e: Exception) {
                                        null
                                    }
                                }
                            } else if (cardCheckResult.options?.sync == 0 && cardCheckResult.options?.activeOperation != null) {
                                // A sync value of 0 also needs an active operation; any other sync
                                // value leaves the status null and the sector unlisted.
                                val activeOperationId = cardCheckResult.options?.activeOperation?.id
                                status = 17
                                operationId = activeOperationId
                                if (activeOperationId != null && activeOperationId > 0) {
                                    try {
                                        val operation = model.cityExport.notificationWorker.getOperation(cardCheckResult.options!!.activeOperation!!.id)!!
                                        operationType = operation.type
                                        // Operation statuses 2 and 3 replace 17, and any other
                                        // status keeps it: status 3 gives 3, while status 5 gives
                                        // 17.
                                        status = if (operation.status != 2 && operation.status != 3) 17 else operation.status
                                    } catch (e: Exception) {
                                        status = 17
                                        operationType = null
                                    }
                                }
                            }
                        } else {
                            status = cardCheckResult.syncError
                            operationId = cardCheckResult.options?.activeOperation?.id
                        }
                    } else if (cardCheckResult.syncResult?.imagePresence == true) {
                        // Status 1 takes the sync operation id instead of the options' active
                        // operation id.
                        status = 1
                        operationId = cardCheckResult.syncOperation
                        model.cityExport.nfcReader.callApiAsync(sector, cardCheckResult.syncResult!!.number)
                    }
                    if (status != null) {
                        pendingTariffOperations[sector] = SectorOperationInfo(status, operationId, operationType)
                    }
                }

                // Payment methods load only when both flags are in the required state; a failed
                // load publishes an empty list instead of aborting the scan.
                if (FeatureFlags.hasCardMode0() && !FeatureFlags.isCardPurchase0()) {
                    val paymethodsLive = model.paymethods
                    // Загрузим данные о способах оплаты
                    paymethodsLive.value = try {
                        model.cityExport.settingsWorker.getPaymethods()
                    } catch (e: Exception) {
                        emptyList()
                    }
                }

                // Both maps are published only after every sector is processed; a throw earlier
                // leaves their previous values in place.
                model.sectorInfos.value = pendingTariffOperations
                model.checkResults.value = cardCheckResults

            } catch (e: Exception) {
                // Only these five API status codes are reported through selectedSector with the
                // error progress state; any other exception resets progress to 0 instead.
                if (e is APIException && (e.statusCode == -21 || e.statusCode == -22 || e.statusCode == -20 || e.statusCode == -23 || e.statusCode == 1)) {
                    // The API status code itself becomes the value of selectedSector, so -22, for
                    // example, is stored as -22.
                    model.selectedSector.value = e.statusCode
                    model.progress.value = model.errorCode
                    // Of the five codes, only -23 also posts the error to attachResult.
                    if (e.statusCode == -23) {
                        ViewModelHelpers.postError(e, false, model.attachResult)
                    }
                    try {
                        // Status -22 also removes the stored writing count and clears AppHelpers.cardWritten; a
                        // failure here is ignored so the error state set above still stands.
                        if (e.statusCode == -22) {
                            val editor = App.appContext().getSharedPreferences("review_status", 0).edit()
                            editor.remove("success-writing-count")
                            // commit() writes synchronously, so the count is gone before AppHelpers.cardWritten is
                            // cleared.
                            editor.commit()
                            AppHelpers.cardWritten = false
                        }
                    } catch (e2: java.lang.Exception) {
                    }
                } else {
                    model.progress.value = 0
                    // Cancellation is an Exception, so a cancelled coroutine also reaches this
                    // branch; the isActive check keeps it from posting an error after it has been
                    // cancelled.
                    if (CoroutineUtils.isActive(coroutineContext)) {
                        ViewModelHelpers.postError(e, false, model.attachResult)
                    }
                }
            }

        }
    }
