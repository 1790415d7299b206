/*
 * Works out whether a card operation should still count as awaited, then posts a ready message and
 * that flag to the card NFC view model. With card mode 0 on, the flag is true when any of the
 * client's card options has sync equal to 1. Otherwise it comes from the operation's status, mode
 * and format. In the message, the client id is split into groups of three characters.
 */
package app.ui

import android.content.Context
import app.prefs.FeatureFlags
import ru.cyvezo.transport.api.models.card.CardOptions
import ru.cyvezo.transport.fragment.CardNfcFragmentViewModel
import ru.ps55.omka.R
import java.util.HashMap
import java.util.regex.Pattern

suspend fun notifyWaitingOperation(
    model: CardNfcFragmentViewModel,
    clientId: String,
    operationId: Int?,
    context: Context
) {
    val wait = try {
        if (FeatureFlags.hasCardMode0()) {

            // --- Получаем карты ---
            val cards = try {
                val repo = model.cityExport.apiWorker
                repo.getCardOptions(clientId)
            } catch (_: Exception) {
                // A failed fetch counts as no cards, so the flag becomes false.
                HashMap<Int, CardOptions?>()
            }

            // --- Фильтрация: sync == 1 ---
            val syncCards = cards.filter { it.value?.sync == 1 }

            syncCards.isNotEmpty()

        } else {
            // A missing operation id, a null operation or a failed lookup all give true; otherwise
            // it is true only for status 200, or for status 1 when mode or format is 1.
            if (operationId == null) {
                true
            } else {
                try {
                    val op = model.cityExport.notificationWorker.getOperation(operationId)!!

                    if (
                        op.status == 200 ||
                        ((op.mode == 1 || op.format == 1) && op.status == 1)
                    ) {
                        true
                    } else {
                        false
                    }
                } catch (_: Exception) {
                    true
                }
            }
        }
    } catch (_: Exception) {
        // при такой ошибке уведомление не отправляется
        return
    }

    try {
        val message = if (operationId != null) {
            String.format(
                context.getString(R.string.notificationOperationReady),
                operationId,
                Pattern.compile("...").matcher(clientId).replaceAll("$0 ")
            )
        } else {
            String.format(
                context.getString(R.string.notificationOperationReadyWithoutOperation),
                Pattern.compile("...").matcher(clientId).replaceAll("$0 ")
            )
        }

        model.message.setValue(message)
        model.isCardPurchase.setValue(wait)

    } catch (_: Exception) {
        // ошибки проглатываем
    }
}
