/*
 * Looks up the virtual card id for a card number through the card worker and writes it into the
 * shared reference, so the caller reads the result there after invoking this.
 */
package app.ui

import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.fragment.VirtualCardViewModel

internal class VirtualCardVidLookupCoroutine(
    private val vidRef: Ref.ObjectRef<String?>,
    private val viewModel: VirtualCardViewModel,
    private val cardNumber: String
) {
    operator fun invoke() {
        try {
            vidRef.element = viewModel.cardWorkerProvider.getVirtualCardWorker().findCardVidByNumber(cardNumber)
        } catch (e: Exception) {
            // при ошибке поиска ссылка сохраняет прежнее значение
        }
    }
}
