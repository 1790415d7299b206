/*
 * Declares the contract for fetching the app list asynchronously.
 */
package app.requests

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.app.AppsListResponseData

interface AppsListRequest {
    suspend fun execute(): ApiResponse<AppsListResponseData>
}
