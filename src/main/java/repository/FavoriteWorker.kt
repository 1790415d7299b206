package repository

import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem

/**
 * The user's favourite cards on the server; every call throws APIException on a failed status.
 */
interface FavoriteWorker {
    suspend fun getFavoriteCards(): List<FavoriteCardItem>
    suspend fun addFavoriteCard(number: String, color: Int?, name: String?)
    suspend fun editFavoriteCard(number: String, color: Int?, name: String?)
    suspend fun removeFavoriteCard(number: String)
    suspend fun setFavoriteCardsOrder(numbers: List<String>)
}
