/*
 * Fetches one named profile field, returning its typed value wrapped with a status.
 */
package app.profile.request

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.profile.ProfileFieldResponseData

interface FieldRequest<T> {

    suspend fun execute(fieldName: String): ApiResponse<ProfileFieldResponseData<T>>
}
