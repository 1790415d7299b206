/*
 * Declares the suspend session check and login that request helpers call first.
 */
package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse

interface SessionHelper {
    suspend fun ensureSession(allowPreLogin: Boolean): ApiResponse<*>
    suspend fun login(): ApiResponse<*>
}
