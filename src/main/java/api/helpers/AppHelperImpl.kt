/*
 * Wraps the app list and removal requests in session handling: each call first ensures a session,
 * then runs the request, and on status 6 logs in again and repeats the whole call. A non-zero
 * status from either session step is returned as a bare result instead of a request response.
 */
package api.helpers

import app.requests.AppsListRequest
import app.requests.AppsRemoveRequest
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData
import ru.cyvezo.transport.api.models.app.AppsListResponseData

class AppHelperImpl(
    private val sessionHelper: SessionHelper,
    private val appsListRequest: AppsListRequest,
    private val appsRemoveRequest: AppsRemoveRequest
) : AppHelper {
    override suspend fun removeApp(id: Int) = removeAppInternal(id)
    /**
     * Sends 1 as the forced value, while plain removal leaves it null.
     */
    override suspend fun removeAppForced(id: Int) = removeAppInternal(id, 1)

    suspend fun removeAppInternal(
        id: Int,
        forced: Int? = null
    ): ApiResponse<StatusResponseData> {
        // проверка/восстановление токена
        val sessionCheck = sessionHelper.ensureSession(true)
        // Only status 0 counts as success here, and any other value stops before the request is
        // sent.
        if (sessionCheck.status != 0)
            return ApiResponse.result(sessionCheck.status)

        // запрос
        val response = appsRemoveRequest.execute(id, forced)

        // инвалидация токена
        if (response.status == 6) {
            // Status 6 leads to a fresh login, and the retry calls this method again. The cycle
            // repeats for as long as each attempt returns 6 after a successful login.
            val refreshSession = sessionHelper.login()
            if (refreshSession.status != 0)
                return ApiResponse.result(refreshSession.status)

            // повтор запроса
            return removeAppInternal(id, forced)
        }

        // возвращаем исходный результат
        return response
    }

    override suspend fun getAppsList(): ApiResponse<AppsListResponseData> {
        // проверка/восстановление токена
        val sessionCheck = sessionHelper.ensureSession(true)
        if (sessionCheck.status != 0)
            return ApiResponse.result(sessionCheck.status)

        // запрос
        val response = appsListRequest.execute()

        // инвалидация токена
        if (response.status == 6) {
            // Follows the same login-and-retry path as removal, recursing into getAppsList.
            val refreshSession = sessionHelper.login()
            if (refreshSession.status != 0)
                return ApiResponse.result(refreshSession.status)

            // повтор запроса
            return getAppsList()
        }

        // возвращаем исходный результат
        return response
    }
}
