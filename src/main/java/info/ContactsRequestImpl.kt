/*
 * Loads contact information for the session's region and folds the HTTP and body outcomes into one
 * ApiResponse. A failed call gives the HTTP code, a nonzero body status is passed through, and
 * status 0 gives the contact data.
 */
package info

import app.prefs.SessionStore
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.info.ContactsResponseData

class ContactsRequestImpl(private val apiService: ApiService) : ContactsRequest {

    override suspend fun execute(): ApiResponse<ContactsResponseData> {
        val response = apiService.getContacts(SessionStore.region)
        return if (response.isSuccessful) {
            val contactsResponse = response.body()!!
            if (contactsResponse.status == 0) {
                // Status 0 requires a non-null contact; a missing one throws, and no try block
                // here catches it.
                ApiResponse.result(
                    contactsResponse.status,
                    ContactsResponseData(
                        contactsResponse.contact!!
                    )
                )
            } else {
                ApiResponse.result(contactsResponse.status)
            }
        } else {
            ApiResponse.result(response.code())
        }
    }
}
