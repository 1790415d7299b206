/*
 * Suspending contract for logging in, optionally carrying migration data, and returning a wrapped
 * status.
 */
package requests

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData
import ru.cyvezo.transport.api.models.session.LoginMigration

interface LoginRequest {
    suspend fun execute(migration: LoginMigration?): ApiResponse<StatusResponseData>
}
