/*
 * Declares suspend calls for listing apps and removing an app by id, either normally or forced,
 * each returning a wrapped API response.
 */
package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData
import ru.cyvezo.transport.api.models.app.AppsListResponseData

interface AppHelper {
    suspend fun getAppsList(): ApiResponse<AppsListResponseData>
    suspend fun removeApp(id: Int): ApiResponse<StatusResponseData>
    suspend fun removeAppForced(id: Int): ApiResponse<StatusResponseData>
}
