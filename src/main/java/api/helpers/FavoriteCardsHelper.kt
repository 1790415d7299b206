/*
 * Declares the suspending operations on a user's favorite cards: adding one by number, editing its
 * color and name, removing it by id, listing all of them, and reordering them. Every call except
 * the list returns a bare status.
 */
package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData
import ru.cyvezo.transport.api.models.favorite.FavoriteCardsListResponseData

interface FavoriteCardsHelper {
    suspend fun addFavoriteCard(number:String, color: Int?, name: String?): ApiResponse<StatusResponseData>
    suspend fun removeFavoriteCard(id: String): ApiResponse<StatusResponseData>
    suspend fun editFavoriteCard(id: String, color:Int?, name: String?): ApiResponse<StatusResponseData>
    suspend fun getFavoriteCardsList(): ApiResponse<FavoriteCardsListResponseData>
    suspend fun setFavoriteCardsOrder(order: List<String>): ApiResponse<StatusResponseData>
}
