/*
 * Declares one suspending call that loads the color data for a card id.
 */
package card.request

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.virtualcard.CardColor

interface CardColorRequest {
    suspend fun fetchColor(cardId: Int): ApiResponse<CardColor>
}
