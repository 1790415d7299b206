package app.ui

import android.content.Intent
import androidx.appcompat.widget.d_2
import app.coroutines.CoroutineUtils
import app.error.APIException
import ru.cyvezo.transport.fragment.AttachCardFragmentViewModel
import kotlin.coroutines.coroutineContext

/**
 * Reads the card tapped on the attach screen: the card data and its sector checks go to the attach
 * view model, which the screen hands on to the balance. Card errors (-20 to -23 and 1) go to
 * selectedSector with the error progress, like on the NFC card screen; others reset the progress
 * and are reported while the coroutine is active. cardNumber is the number being attached.
 */
suspend fun process(model: AttachCardFragmentViewModel, intent: Intent, cardNumber: String?) {
    model.progress.value = model.stage
    try {
        val card = model.cityExport.apiWorker.parseCardFromIntent(intent)
        model.cardData.value = card
        model.checkResults.value = card.checkCards()
    } catch (e: Exception) {
        if (e is APIException && (e.statusCode in -23..-20 || e.statusCode == 1)) {
            model.selectedSector.value = e.statusCode
            model.progress.value = model.errorCode
        } else {
            model.progress.value = 0
            if (CoroutineUtils.isActive(coroutineContext)) {
                d_2.o(e, false, model.attachResult)
            }
        }
    }
}
