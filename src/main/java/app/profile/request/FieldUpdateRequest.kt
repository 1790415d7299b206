/*
 * Writes a new value to one named profile field and returns only a status; email may be null.
 */
package app.profile.request

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData

interface FieldUpdateRequest<T> {

    suspend fun execute(
        fieldName: String,
        value: T,
        email: String?,
    ): ApiResponse<StatusResponseData>
}
