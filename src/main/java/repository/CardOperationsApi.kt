/*
 * Declares suspending card operations: fetching a snapshot for a given current value, checking all
 * cards into an Int-keyed map, and creating a card.
 */
package repository

import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardCreatedOperation

interface CardOperationsApi {
    public suspend fun getCardSnapshot(current: Int): Any?
    public suspend fun checkCards(): HashMap<Int, CardCheckResult>
    public suspend fun createCard(id: Int, osNumber: Int, traffic: Int, cardId: Int, transport: Int, barcode: Int, type: String?): CardCreatedOperation
}
