/*
 * Sends logins through one LoginRequest. The no-argument login holds a mutex, so concurrent
 * callers log in one after another. The migration overload calls the request directly without
 * taking the mutex.
 */
package api.helpers

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import requests.LoginRequest
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData
import ru.cyvezo.transport.api.models.session.LoginMigration

class LoginHelperImpl(
    private val loginRequest: LoginRequest,
) : LoginHelper {

    /**
     * This mutex is shared by every caller of this instance, and withLock releases it even if the
     * request throws.
     */
    private val loginMutex = Mutex()

    override suspend fun login(): ApiResponse<StatusResponseData> {
        return loginMutex.withLock {
            loginRequest.execute(
                migration = null,
            )
        }
    }

    override suspend fun login(
        migration: LoginMigration?,
    ): ApiResponse<StatusResponseData> {
        return loginRequest.execute(
            migration = migration,
        )
    }
}
