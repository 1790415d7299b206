/*
 * Declares the single operation that saves a new order of the favorite cards from a list of ids.
 */
package favorite

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData

interface FavoriteCardsOrderRequest {

    suspend fun execute(list: List<String>): ApiResponse<StatusResponseData>

}
