/*
 * Declares two login calls, one with a migration and one without, each returning an ApiResponse of
 * StatusResponseData.
 */
package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData
import ru.cyvezo.transport.api.models.session.LoginMigration

interface LoginHelper {
    suspend fun login(): ApiResponse<StatusResponseData>

    suspend fun login(migration: LoginMigration?): ApiResponse<StatusResponseData>
}
