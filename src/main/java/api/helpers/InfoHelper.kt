/*
 * Declares the info calls, each returning an ApiResponse. The two about variants differ only in
 * the mode their implementation sends.
 */
package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.info.AboutResponseData
import ru.cyvezo.transport.api.models.info.ContactsResponseData
import ru.cyvezo.transport.api.models.info.OfferResponseData
import ru.cyvezo.transport.api.models.info.RegulationsResponseData

interface InfoHelper {
    suspend fun getAboutText(): ApiResponse<AboutResponseData>

    suspend fun getAboutUpdated(): ApiResponse<AboutResponseData>

    suspend fun getOffer(): ApiResponse<OfferResponseData>

    suspend fun getContacts(): ApiResponse<ContactsResponseData>

    suspend fun getRegulations(): ApiResponse<RegulationsResponseData>
}
