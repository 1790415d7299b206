/*
 * Wraps FavoriteCardsHelper so each favourite-card call runs on the IO dispatcher and a bad server
 * status becomes an APIException. The list call is the only one that returns data. The add, edit,
 * remove and reorder calls go through requireOk, so for them status 7 is an error, not an empty
 * result.
 */
package repository

import api.helpers.FavoriteCardsHelper
import app.error.APIException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem

class FavoriteWorkerImpl(
    private val favoriteCardsHelper: FavoriteCardsHelper,
) : FavoriteWorker {

    /**
     * Status 7 means an empty list.
     */
    override suspend fun getFavoriteCards(): List<FavoriteCardItem> = withContext(Dispatchers.IO) {
        val response = favoriteCardsHelper.getFavoriteCardsList()
        // Any other status, e.g. 3, throws before the data is read.
        if (response.status != 0 && response.status != 7) {
            throw APIException(response.status)
        }
        // A status 0 with no data also yields an empty list, so the caller always gets a list and
        // never null.
        response.data?.favoriteCards ?: listOf()
    }

    /**
     * Color and name may be null; they are handed to the helper unchanged.
     */
    override suspend fun addFavoriteCard(number: String, color: Int?, name: String?) = withContext(Dispatchers.IO) {
        requireOk(favoriteCardsHelper.addFavoriteCard(number, color, name))
    }

    override suspend fun editFavoriteCard(number: String, color: Int?, name: String?) = withContext(Dispatchers.IO) {
        requireOk(favoriteCardsHelper.editFavoriteCard(number, color, name))
    }

    override suspend fun removeFavoriteCard(number: String) = withContext(Dispatchers.IO) {
        requireOk(favoriteCardsHelper.removeFavoriteCard(number))
    }

    override suspend fun setFavoriteCardsOrder(numbers: List<String>) = withContext(Dispatchers.IO) {
        // The numbers are passed in the order given, and a rejected order throws like any other
        // failed call.
        requireOk(favoriteCardsHelper.setFavoriteCardsOrder(numbers))
    }

    /**
     * Any non-zero status becomes an APIException carrying that status.
     */
    private fun requireOk(response: ApiResponse<*>) {
        if (response.status != 0) {
            throw APIException(response.status)
        }
    }
}
