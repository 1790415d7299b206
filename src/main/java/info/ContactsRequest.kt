/*
 * Declares a parameterless suspending request that returns contact information wrapped in an
 * ApiResponse.
 */
package info

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.info.ContactsResponseData

interface ContactsRequest {
    /**
     * Контактная информация
     *
     * @return \ApiResponse<\ContactsResponseData>
     */
    suspend fun execute(): ApiResponse<ContactsResponseData>
}
