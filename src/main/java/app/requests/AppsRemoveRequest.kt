/*
 * Declares the contract for removing an app, optionally with its order.
 */
package app.requests

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData

interface AppsRemoveRequest {
    suspend fun execute(appId: Int, appOrder: Int?): ApiResponse<StatusResponseData>
}
