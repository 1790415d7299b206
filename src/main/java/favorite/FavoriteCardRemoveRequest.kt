/*
 * Declares the single operation that removes a card from the favorites by its id.
 */
package favorite

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData

interface FavoriteCardRemoveRequest {

    suspend fun execute(cardId: String): ApiResponse<StatusResponseData>

}
