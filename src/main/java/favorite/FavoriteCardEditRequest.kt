/*
 * Declares the single operation that changes a favorite card's name or position and returns the
 * resulting status.
 */
package favorite

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData

interface FavoriteCardEditRequest {

    suspend fun execute(cardId: String, position: Int?, cardName: String?): ApiResponse<StatusResponseData>

}
