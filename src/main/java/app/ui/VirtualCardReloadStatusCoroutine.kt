/*
 * Polls every 100 ms until neither card check is running. It then resets the attempt counter and
 * marks the pay-cards check work as cancelled. Any exception thrown along the way is swallowed.
 */
package app.ui

import androidx.work.WorkInfo
import cards.CardsCheckKeys
import kotlinx.coroutines.delay
import ru.cyvezo.transport.fragment.VirtualCardViewModel

class VirtualCardReloadStatusCoroutine(private val viewModel: VirtualCardViewModel) {
    suspend operator fun invoke() {
        try {
            // wait until both card checks have finished
            while (viewModel.payCardsChecking || viewModel.processingCardsChecking) {
                delay(100)
            }
            viewModel.checkAttempts = 0
            viewModel.updateWorkState(CardsCheckKeys.PAY_CARDS_CHECK, WorkInfo.State.CANCELLED)
        } catch (_: Exception) {
        }
    }
}
