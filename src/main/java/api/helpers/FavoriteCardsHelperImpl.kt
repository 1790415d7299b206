/*
 * Runs each favorite-card request behind a session check and a single recovery path. Every method
 * calls ensureSession first, then its request object. When SessionStore has a user id and the
 * request answers status 6, the method calls login and re-enters itself, so the session check and
 * the request both run again. Only status 0 from the session check or from login lets the flow go
 * on. Any other status is returned without data.
 */
package api.helpers

import app.prefs.SessionStore
import favorite.FavoriteCardAddRequest
import favorite.FavoriteCardEditRequest
import favorite.FavoriteCardRemoveRequest
import favorite.FavoriteCardsListRequest
import favorite.FavoriteCardsOrderRequest
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData
import ru.cyvezo.transport.api.models.favorite.FavoriteCardsListResponseData

class FavoriteCardsHelperImpl(
    private val sessionHelper: SessionHelper,
    private val favoriteCardsListRequest: FavoriteCardsListRequest,
    private val favoriteCardsOrderRequest: FavoriteCardsOrderRequest,
    private val favoriteCardAddRequest: FavoriteCardAddRequest,
    private val favoriteCardEditRequest: FavoriteCardEditRequest,
    private val favoriteCardRemoveRequest: FavoriteCardRemoveRequest,
) : FavoriteCardsHelper {

    override suspend fun addFavoriteCard(
        number: String,
        color: Int?,
        name: String?
    ): ApiResponse<StatusResponseData> {
        // Status 0 means the call may go on. Any other value ends the call here, wrapped by
        // ApiResponse.result so the caller sees the same code with no response data.
        val sessionCheck = sessionHelper.ensureSession(true)
        if (sessionCheck.status != 0) return ApiResponse.result(sessionCheck.status)

        // This response is returned unchanged unless SessionStore reports a user id and the status
        // is 6. With no user id, a status of 6 reaches the caller as it is.
        val response = favoriteCardAddRequest.execute(number, color, name)

        // On status 6, log in again and retry the request
        if (!SessionStore.hasUserId() || response.status != 6) {
            return response
        }

        // A failed login returns its own status in place of the request's 6. For example, a login
        // status of 3 gives ApiResponse.result(3).
        val loginResult = sessionHelper.login()

        if (loginResult.status != 0) {
            return ApiResponse.result(loginResult.status)
        }

        // Re-entering the method, instead of calling execute again, runs ensureSession once more
        // before the second request.
        return addFavoriteCard(number, color, name)
    }

    override suspend fun removeFavoriteCard(id: String): ApiResponse<StatusResponseData> {
        val sessionCheck = sessionHelper.ensureSession(true)
        if (sessionCheck.status != 0) return ApiResponse.result(sessionCheck.status)

        val response = favoriteCardRemoveRequest.execute(id)

        // On status 6, log in again and retry the request
        if (!SessionStore.hasUserId() || response.status != 6) {
            return response
        }

        val loginResult = sessionHelper.login()

        if (loginResult.status != 0) {
            return ApiResponse.result(loginResult.status)
        }

        return removeFavoriteCard(id)
    }

    /**
     * Follows the same flow as addFavoriteCard. Color and name are passed through as given, null
     * included, on both the first try and the retry.
     */
    override suspend fun editFavoriteCard(
        id: String,
        color: Int?,
        name: String?
    ): ApiResponse<StatusResponseData> {
        val sessionCheck = sessionHelper.ensureSession(true)
        if (sessionCheck.status != 0) return ApiResponse.result(sessionCheck.status)

        val response = favoriteCardEditRequest.execute(id, color, name)

        // On status 6, log in again and retry the request
        if (!SessionStore.hasUserId() || response.status != 6) {
            return response
        }

        val loginResult = sessionHelper.login()

        if (loginResult.status != 0) {
            return ApiResponse.result(loginResult.status)
        }

        return editFavoriteCard(id, color, name)
    }

    /**
     * This is the only method here that returns list data. Its early exits through
     * ApiResponse.result still carry only a status.
     */
    override suspend fun getFavoriteCardsList(): ApiResponse<FavoriteCardsListResponseData> {
        val sessionCheck = sessionHelper.ensureSession(true)
        if (sessionCheck.status != 0) return ApiResponse.result(sessionCheck.status)

        val response = favoriteCardsListRequest.execute()

        // On status 6, log in again and retry the request
        if (!SessionStore.hasUserId() || response.status != 6) {
            return response
        }

        val loginResult = sessionHelper.login()

        if (loginResult.status != 0) {
            return ApiResponse.result(loginResult.status)
        }

        return getFavoriteCardsList()
    }

    /**
     * The order list is passed unchanged to the request and is sent again unchanged on retry.
     */
    override suspend fun setFavoriteCardsOrder(order: List<String>): ApiResponse<StatusResponseData> {
        val sessionCheck = sessionHelper.ensureSession(true)
        if (sessionCheck.status != 0) return ApiResponse.result(sessionCheck.status)

        val response = favoriteCardsOrderRequest.execute(order)

        // On status 6, log in again and retry the request
        if (!SessionStore.hasUserId() || response.status != 6) {
            return response
        }

        val loginResult = sessionHelper.login()

        if (loginResult.status != 0) {
            return ApiResponse.result(loginResult.status)
        }

        return setFavoriteCardsOrder(order)
    }
}
