/*
 * Decides whether the loading state should show for a waiting operation, builds the notification
 * text, and publishes both to the view model's LiveData. With the card-mode flag on, it shows only
 * if some card option has sync equal to 1. Otherwise, when an operation id is given, it fetches
 * that operation and checks its status, and with neither it always shows. Any exception in the
 * body is swallowed, so the remaining updates are skipped.
 */
package app.ui

import android.content.Context
import app.prefs.FeatureFlags
import app.prefs.Logging
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.regex.Pattern
import ru.cyvezo.transport.api.models.card.CardOptions
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.fragment.HomeFragmentViewModel
import ru.ps55.omka.R

suspend fun processWaitingOperation(
    viewModel: HomeFragmentViewModel,
    cardNumber: String,
    operationId: Int?,
    context: Context
) {
    try {
        val show: Boolean
        if (FeatureFlags.hasCardMode0()) {
            // A failed request is treated as "no card options"
            val cardOptionsJH: Map<Int, CardOptions?> = try {
                viewModel.cityExport.apiWorker
                    .getCardOptions(cardNumber)
            } catch (e: Exception) {
                HashMap()
            }
            val cardOptionsJH1: MutableMap<Int, CardOptions?> = LinkedHashMap()
            for ((key, value) in cardOptionsJH) {
                // A null option value throws here, and the outer catch swallows it, so neither the
                // text nor the loading value is set.
                if (value!!.sync == 1) {
                    cardOptionsJH1[key] = value
                }
            }
            show = cardOptionsJH1.isNotEmpty()
        } else if (operationId != null) {
            // A failed request still shows the notification
            show = try {
                val operationItem: OperationItem = viewModel
                    .cityExport.notificationWorker
                    .getOperation(operationId)!!
                val status = operationItem.status!!.toInt()
                // Shown for status 200, or for status 1 when mode or format is 1. For example,
                // status 1, mode 0 and format 1 gives true.
                status == 200 || (operationItem.mode.toInt() == 1 || operationItem.format == 1) && status == 1
            } catch (e2: Exception) {
                true
            }
        } else {
            show = true
        }
        val message: String
        if (operationId != null) {
            val template: String = context.getString(R.string.notificationOperationReady)
            // The regex inserts a space after each full group of three characters, so 12345678
            // becomes "123 456 78".
            message = String.format(
                template,
                operationId,
                Pattern.compile("...").matcher(cardNumber).replaceAll("\$0 ")
            )
        } else {
            val template: String = context.getString(R.string.notificationOperationReadyWithoutOperation)
            message = String.format(
                template,
                Pattern.compile("...").matcher(cardNumber).replaceAll("\$0 ")
            )
        }
        viewModel.text.setValue(message)
        Logging.logger.log(
            "Intent EXTRAS",
            "showWaitingOperatinNotification HOME SHOW = $show",
            false
        )
        viewModel.loading.setValue(show)
    } catch (e: Exception) {
    }
}
