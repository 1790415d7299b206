/*
 * Declares the single operation that fetches the user's favorite cards.
 */
package favorite

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.favorite.FavoriteCardsListResponseData

interface FavoriteCardsListRequest {

    suspend fun execute(): ApiResponse<FavoriteCardsListResponseData>

}
