package repository

import app.ui.AttachCardProcessing
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardCreatedOperation

/**
 * Card operations; checkCards returns results keyed by an integer card index.
 */
interface CardOperationsApi {
    public fun getCardSnapshot(current: Int, processing: AttachCardProcessing): Any?
    public suspend fun checkCards(): HashMap<Int, CardCheckResult>
    public suspend fun createCard(id: Int, osNumber: Int, traffic: Int, cardId: Int, transport: Int, barcode: Int, type: String): CardCreatedOperation
}
